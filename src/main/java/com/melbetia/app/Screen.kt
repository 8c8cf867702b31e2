/*
 * Names every screen that the app's Screen-typed state can select.
 */
package com.melbetia.app

enum class Screen { Songs, Sets, Catch, Recordings, ViewSong, EditSong, Review, SetDetail, PickSongs, Perform }

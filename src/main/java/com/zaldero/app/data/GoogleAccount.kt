/*
 * Account identity carried as three required strings: uid, email and name.
 */
package com.zaldero.app.data

data class GoogleAccount(val uid: String, val email: String, val name: String)

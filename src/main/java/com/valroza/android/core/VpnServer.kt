/*
 * One region entry parsed from the server list response.
 */
package com.valroza.android.core

data class VpnServer(val id: String, val name: String, val location: String, val online: Boolean)

/*
 * Account states; Gson maps "active" and "suspend" to these constants.
 */
package com.garnedex.whatscap2.model

import com.google.gson.annotations.SerializedName

enum class UserStatus {
    @SerializedName("active") Active,
    @SerializedName("suspend") Suspend
}

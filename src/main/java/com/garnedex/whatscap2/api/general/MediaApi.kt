/*
 * Posts a list of media ids to /media/list and hands the callback only the parsed media whose
 * processStatus is Processed, kept in reply order.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.ApiResponse
import com.garnedex.whatscap2.api.WebClient
import com.garnedex.whatscap2.model.Media
import com.garnedex.whatscap2.model.MediaProcessStatus
import com.google.gson.Gson
import com.google.gson.JsonObject

object MediaApi{
    fun list(ids: List<String>, callback: MediaListCallback)= WebClient.post("/media/list", options = null,
        options2 = linkedMapOf(Pair("id_list", ids)),
        response = object : ApiResponse{
            override fun onError(error: ApiError) {
                super.onError(error)
            }

            override fun onSuccess(resp: JsonObject) {
                val media_list = ArrayList<Media>()
                val arr = resp.getAsJsonArray("media_list")

                // Each array element is parsed on its own and then filtered. For example, three
                // returned items with only the second Processed give a one-element list, and none
                // Processed still calls onSuccess with an empty list.
                for( i in 0 until arr.size()){
                    val media = Gson().fromJson(arr[i], Media::class.java)
                    if( media.processStatus == MediaProcessStatus.Processed)
                    media_list.add(media)
                }


                callback.onSuccess(media_list)
            }

        }, null)

}

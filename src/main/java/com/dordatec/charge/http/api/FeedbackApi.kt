/*
 * Describes the suggestion-submission request: getApi gives the path, and chained setters store
 * the phone, type and content on the request object. Feedback holds the reply's status code and
 * reason text and can be written to and read from a Parcel.
 */
package com.dordatec.charge.http.api

import android.os.Parcel
import android.os.Parcelable
import com.hjq.http.config.IRequestApi

class FeedbackApi : IRequestApi {

    override fun getApi(): String {
        return "/add_suggestion.ChDee"
    }

    /**
     * The parcel layout is an int then a string, and createFromParcel must read them in that same
     * order.
     */
    data class Feedback(val SuccStat: Int, val FailReason: String) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(SuccStat)
            dest.writeString(FailReason)
        }

        companion object CREATOR : Parcelable.Creator<Feedback> {
            override fun createFromParcel(parcel: Parcel): Feedback {
                // The !! throws NullPointerException if the string read from the parcel is null.
                return Feedback(parcel.readInt(), parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Feedback?> {
                return arrayOfNulls(size)
            }
        }

    }

    private var userPhone: String? = null
    private var type: Int? = null
    private var content: String? = null

    /**
     * Each setter returns this, so calls can be chained.
     */
    fun setUserPhone(userPhone: String?): FeedbackApi {
        this.userPhone = userPhone
        return this
    }

    fun setType(type: Int?): FeedbackApi {
        this.type = type
        return this
    }

    fun setContent(content: String?): FeedbackApi {
        this.content = content
        return this
    }

}

/*
 * Gson maps a REST reply envelope here: url, object, the typed data payload and a more-data flag.
 * Two responses are equal, and hash alike, only when all four fields match.
 */
package app.rest

import com.google.gson.annotations.SerializedName

class RestResponse<ResultType> {
	@SerializedName("url")
	private lateinit var url: String

	@SerializedName("object")
	private lateinit var responseObject: String

	@SerializedName("data")
	val data: ResultType? = null

	@SerializedName("more_data_available")
	private var moreDataAvailable: Boolean = false
	val isMoreDataAvailable: Boolean
		get() = this.moreDataAvailable

	override fun equals(other: Any?): Boolean {
		if (this === other) return true

		if (other !is RestResponse<*>) return false

		if (url != other.url) return false
		if (responseObject != other.responseObject) return false
		if (data != other.data) return false
		if (moreDataAvailable != other.moreDataAvailable) return false

		return true
	}

	override fun hashCode(): Int {
		// url and responseObject are lateinit, so reading them here throws until Gson has set
		// them; equals and toString read them the same way.
		var result = url.hashCode()
		result = 31 * result + responseObject.hashCode()
		result = 31 * result + (data?.hashCode() ?: 0)
		result = 31 * result + if (moreDataAvailable) 1 else 0
		return result
	}


	override fun toString(): String {
		return "SalesIQRestResponse(url=$url, responseObject=$responseObject, data=$data, moreDataAvailable=$moreDataAvailable)"
	}

}

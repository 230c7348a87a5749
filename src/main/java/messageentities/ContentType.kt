package messageentities

/** The kind of content a visitor's message carries, with the MIME type its upload is sent as. */
enum class ContentType(val mimeType: String) {
    /**
     * Image, Audio and Video send wildcard types; File sends generic binary.
     */
    Text("text/plain"), Image("image/*"), Audio("audio/*"), Video("video/*"), File("application/octet-stream")
}

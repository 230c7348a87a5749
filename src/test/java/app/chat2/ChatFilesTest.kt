/*
 * Robolectric tests of attachments against the stub server: the visitor's picked files, camera
 * photos and voice notes going up, and the operator's files, images, videos and audio coming down
 * and opening. Each test gets a fresh screen with storage and camera permissions granted. Helpers
 * drive the attach dialog, the two-step file picker and the floating send preview. Upload checks
 * read the bytes the stub server received and also cover the size limit, a failed upload and a
 * cancelled one. Download checks tap once to fetch, wait until the stored size matches, then tap
 * again to open or play.
 */
package app.chat2

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.chat.Message.MessageStatus
import app.chat.Message.MessageType
import app.chat3.ChatSession
import app.livechat.IdRes
import app.livechat.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowWindowManagerImpl
import stub.StubServer
import support.Sdk
import support.Visitor
import app.chat2.ChatScreen.Companion.accepted
import app.chat2.ChatScreen.Companion.chat
import app.chat2.ChatScreen.Companion.dialog
import app.chat2.ChatScreen.Companion.find
import app.chat2.ChatScreen.Companion.open
import app.chat2.ChatScreen.Companion.textViewsOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.time.Duration
import java.io.RandomAccessFile

/** The visitor sends a picked file or a photo, and opens a file the operator sent. */
@RunWith(RobolectricTestRunner::class)
class ChatFilesTest {
    private lateinit var server: StubServer
    /**
     * A getter, so each use reads the running test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The file provider keeps the folders it shares by its authority for the process; each test has new ones.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = ChatScreen.start()
        // Granted up front so the picker and the camera open without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() = ChatScreen.finish()

    /** Taps the attach button, then the option of the dialog that says the text. */
    private fun attach(screen: ChatScreen, option: Int) {
        screen.activity.findViewById<View>(R.id.chat_attach).performClick()
        // The options are a RecyclerView in the dialog; it is measured and laid out by hand at
        // 1080 px wide so that its rows exist as children that can be clicked.
        val options = find(dialog().window!!.decorView) { it is RecyclerView } as RecyclerView
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        options.layout(0, 0, 1080, options.measuredHeight)
        (0 until options.childCount).map { options.getChildAt(it) }
            .first { row -> textViewsOf(row).any { it.text.toString() == app.getString(option) } }.performClick()
        Sdk.await { true }
    }

    /**
     * This authority must be the SDK's own file provider, so the SDK can open the URI it is
     * handed.
     */
    private fun uri(file: File) = FileProvider.getUriForFile(app, "app.livechat.siqfileprovider", file)

    /** The visitor picks the file: attach, File, the chooser that the storage permission lets open, and its pick. */
    private fun pick(screen: ChatScreen, file: File) {
        attach(screen, R.string.attachment_file)
        Sdk.await { shadowOf(screen.activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // The first result carries no data; the screen then starts a chooser wrapping GET_CONTENT,
        // and that second result carries the file's URI.
        shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, null)
        Sdk.await { shadowOf(screen.activity).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        shadowOf(screen.activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri(file)))
    }

    /** Taps send on the preview that shows over the screen. */
    private fun sendPreview() {
        // The preview is added through the window manager rather than the activity, so it is
        // looked up among the shadow window manager's views.
        val windows = shadowOf(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager) as ShadowWindowManagerImpl
        Sdk.await { windows.views.any { it.findViewById<View>(IdRes.share_preview_send) != null } }
        windows.views.first { it.findViewById<View>(IdRes.share_preview_send) != null }.findViewById<View>(IdRes.share_preview_send).performClick()
    }

    /**
     * Uses the external cache when there is one, and the internal cache otherwise.
     */
    private fun file(name: String) = File(app.externalCacheDir ?: app.cacheDir, name)

    @Test
    fun pickedFileIsPreviewedThenSent() {
        // accepted returns the screen and a stub conversation an operator has already taken,
        // opened with this question.
        val (screen, conversation) = accepted(server, "Here is my receipt")

        pick(screen, file("receipt.txt").apply { writeText("Total: 42") })
        sendPreview()

        // The file counts as sent once a server message carries bytes; both its name and its
        // contents must match.
        Sdk.await { conversation.messages.any { it.fileData != null } }
        val sent = conversation.messages.single { it.fileData != null }
        assertEquals("receipt.txt", sent.attachment["name"].asString)
        assertArrayEquals("Total: 42".toByteArray(), sent.fileData)
        Sdk.await { screen.shows("receipt.txt") }
    }

    @Test
    fun fileOfFiftyMillionBytesIsRefused() {
        val (screen, conversation) = accepted(server, "A big one")

        // setLength creates a file of 50,000,000 bytes without writing data to it, and the screen
        // must refuse the file by its size.
        pick(screen, file("big.bin").apply { RandomAccessFile(this, "rw").use { it.setLength(50_000_000) } })

        val limit = app.getString(R.string.mobilisten_file_upload_size_limit_exceeded)
        // The refusal is a dialog whose text views include the size-limit string.
        Sdk.await { ShadowDialog.getLatestDialog()?.let { textViewsOf(it.window!!.decorView).any { v -> v.text.toString() == limit } } == true }
        assertTrue(conversation.messages.none { it.fileData != null })
    }

    @Test
    fun failedUploadIsRetriedFromItsRow() {
        val (screen, conversation) = accepted(server, "Here is my receipt")
        // While the stub conversation is ended the upload fails; marking it open again lets the
        // tap on the row retry it successfully.
        conversation.status = "ended"

        pick(screen, file("receipt.txt").apply { writeText("Total: 42") })
        sendPreview()
        Sdk.await { ChatScreen.messages(conversation.chatId).any { it.messageType == MessageType.File && it.status == MessageStatus.Failure } }
        conversation.status = "open"
        // The tap is made on the row just laid out, as the list may bind it again after the wait
        Sdk.await { screen.shows("receipt.txt") && find(screen.list) { it.id == IdRes.fileDownloadLayout && it.isShown }?.performClick() != null }

        Sdk.await { conversation.messages.any { it.fileData != null } }
    }

    @Test
    fun runningUploadIsCancelledThenRetriedFromItsRow() {
        val (screen, conversation) = accepted(server, "Here is my receipt")
        // A latch set on the stub server holds uploads until it is released, which keeps the file
        // Uploading long enough to tap it.
        server.messages.uploadHold = CountDownLatch(1)
        try {
            pick(screen, file("receipt.txt").apply { writeText("Total: 42") })
            sendPreview()
            fun file() = ChatScreen.messages(conversation.chatId).singleOrNull { it.messageType == MessageType.File }
            // A tap while it uploads cancels it; it fails, and the next tap sends it again.
            Sdk.await { file()?.status == MessageStatus.Uploading && find(screen.list) { it.id == IdRes.fileDownloadLayout && it.isShown }?.performClick() != null }
            Sdk.await { file()?.status == MessageStatus.Failure }
        } finally {
            // Released in finally so a failing wait cannot leave the stub server blocked for later
            // tests.
            server.messages.uploadHold!!.countDown()
            server.messages.uploadHold = null
        }
        // Tapping the failed row sends the file again.
        Sdk.await { find(screen.list) { it.id == IdRes.fileDownloadLayout && it.isShown }?.performClick() != null }
        // The server took the held one after all, and then the retry's.
        Sdk.await { conversation.messages.count { it.fileData != null } == 2 }
        // Only one File message remains locally and it ends Sent, so the retry reuses the row
        // rather than adding a new one.
        Sdk.await { ChatScreen.messages(conversation.chatId).single { it.messageType == MessageType.File }.status == MessageStatus.Sent }
    }

    @Test
    fun photoFromTheCameraIsSent() {
        val (screen, conversation) = accepted(server, "This arrived broken")
        // Reports a camera to the package manager before the attach option is used.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)

        attach(screen, R.string.attachment_camera)
        Sdk.await { shadowOf(screen.activity).peekNextStartedActivityForResult() != null }
        val camera = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.action)
        // The camera writes the photo where it was asked to, through the SDK's file provider.
        app.contentResolver.openOutputStream(ChatSession.cameraUri)!!.use { it.write(byteArrayOf(1, 2, 3, 4)) }
        // Answered with no data, so the photo must come from ChatSession.cameraUri, which was
        // written just above.
        shadowOf(screen.activity).receiveResult(camera.intent, Activity.RESULT_OK, null)

        Sdk.await { conversation.messages.any { it.fileData != null } }
        // The four bytes written to the camera's file are exactly what reached the server.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), conversation.messages.single { it.fileData != null }.fileData)
    }

    @Test
    fun voiceNoteIsSentOnReleaseAndSlidingAwayCancelsIt() {
        val (screen, conversation) = accepted(server, "Listen to this")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Holding the send button records a voice note.
        val record = screen.activity.findViewById<View>(R.id.chat_send)
        // Only x changes between events, so each touch moves the finger along the row at a fixed
        // height.
        fun touch(action: Int, x: Float) = record.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, 10f, 0))
        // The recording's timer ticks every 100 ms; a note shorter than a second is dropped.
        fun hold() = repeat(15) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

        // hold() advances the main looper 15 × 100 ms = 1.5 s, past the one-second minimum.
        touch(MotionEvent.ACTION_DOWN, 800f)
        hold()
        touch(MotionEvent.ACTION_UP, 800f)
        Sdk.await { conversation.messages.any { it.fileData != null } }
        // The recorded note goes up as an attachment whose name ends in .mp3.
        assertTrue(conversation.messages.single { it.fileData != null }.attachment["name"].asString.endsWith(".mp3"))

        // Held again, then slid a long way to the left before letting go: nothing more is sent.
        touch(MotionEvent.ACTION_DOWN, 800f)
        hold()
        // The finger slides from x 800 to x -400, 1200 px to the left, before it is lifted.
        touch(MotionEvent.ACTION_MOVE, -400f)
        touch(MotionEvent.ACTION_UP, -400f)
        hold()
        Sdk.await { true }
        // Still a single file, so the note that was slid away was never sent.
        assertEquals(1, conversation.messages.count { it.fileData != null })
    }

    @Test
    fun operatorsFileDownloadsThenOpens() {
        // A key built from nanoTime gives each run its own conversation.
        val conversation = Visitor.startConversation("Can I have the invoice?", "key-${System.nanoTime()}")
        conversation.departmentId = "d1"
        val bytes = "Invoice 42: paid".toByteArray()
        // The file is on the server before the accept and the sync wait, so the opened screen
        // shows it from the start.
        server.messages.addOperatorFile(conversation.id, "Ann", "invoice.txt", bytes)
        server.operator.accept(conversation.id, "Ann")
        Sdk.await { chat(conversation.chatId)?.isSynced == true }
        val screen = open(conversation.chatId)
        Sdk.await { screen.shows("invoice.txt") }

        // A lambda that finds the bubble anew on each call, because the list may bind its rows
        // again after the download.
        val bubble = { find(screen.list) { it.id == IdRes.fileBubble && it.isShown }!! }
        bubble().performClick()
        // The download is complete once the stored local size equals the 16 bytes of the invoice
        // text.
        Sdk.await { ChatScreen.messages(conversation.chatId).any { it.extras?.localFileSize == bytes.size.toLong() } }
        Sdk.await { screen.texts().isNotEmpty() }
        bubble().performClick()

        val opened = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Opening hands the file to a VIEW intent whose URI reads back exactly the bytes that were
        // sent.
        assertArrayEquals(bytes, app.contentResolver.openInputStream(opened.data!!)!!.readBytes())
    }

    @Test
    fun operatorsImageAndVideoDownloadThenOpen() {
        val conversation = Visitor.startConversation("Is this the right one?", "key-${System.nanoTime()}")
        conversation.departmentId = "d1"
        // A 4×4 PNG encoded in memory, so the preview's bitmap width can be checked as 4.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val image = server.messages.addOperatorFile(conversation.id, "Ann", "photo.png", png)
        // 64 bytes counting 0 to 63; the video check relies only on its name and size.
        val video = server.messages.addOperatorFile(conversation.id, "Ann", "clip.mp4", ByteArray(64) { it.toByte() })
        server.operator.accept(conversation.id, "Ann")
        Sdk.await { chat(conversation.chatId)?.isSynced == true }
        val screen = open(conversation.chatId)
        /** Taps the message's card: the first tap downloads it, the next opens it. */
        fun open(id: String, size: Int) {
            // The card is looked up by message id on each call, since rows can be bound again.
            fun card(): View? = screen.row(id)?.findViewById(IdRes.cardContainer)
            Sdk.await { card()?.isShown == true }
            card()!!.performClick()
            Sdk.await { ChatScreen.messages(conversation.chatId).any { it.id == id && it.extras?.localFileSize == size.toLong() } }
            Sdk.await { card()?.isShown == true }
            card()!!.performClick()
        }

        // The picture shows in the preview.
        open(image.id, png.size)
        // The image preview is a fragment tagged with its class name.
        val preview = { screen.activity.supportFragmentManager.findFragmentByTag(MediaPreviewFragment::class.java.name)?.view }
        Sdk.await { preview()?.let { find(it) { v -> v is ImageView && v.drawable != null } } != null }
        assertEquals(4, ((find(preview()!!) { it is ImageView && it.drawable != null } as ImageView).drawable as BitmapDrawable).bitmap.width)
        // Pops the preview so the video's card can be tapped.
        screen.activity.supportFragmentManager.popBackStackImmediate()

        // The video goes to the device's player.
        open(video.id, 64)
        Sdk.await { shadowOf(screen.activity).peekNextStartedActivity() != null }
        val played = shadowOf(screen.activity).nextStartedActivity
        // The video is not previewed in the app but handed to an outside player as video/mp4.
        assertEquals(Intent.ACTION_VIEW to "video/mp4", played.action to played.type)
    }

    @Test
    fun operatorsAudioDownloadsThenPlaysOnItsRow() {
        val conversation = Visitor.startConversation("Did you get my message?", "key-${System.nanoTime()}")
        conversation.departmentId = "d1"
        // 256 bytes, which the row shows as "256 B" until the file is downloaded.
        val audio = server.messages.addOperatorFile(conversation.id, "Ann", "note.mp3", ByteArray(256) { it.toByte() })
        server.operator.accept(conversation.id, "Ann")
        Sdk.await { chat(conversation.chatId)?.isSynced == true }
        val screen = open(conversation.chatId)
        fun row() = screen.row(audio.id)
        // The first tap downloads it, the next plays it.
        Sdk.await { row()?.findViewById<View>(IdRes.attachment_action)?.isShown == true }
        row()!!.findViewById<View>(IdRes.attachment_action).performClick()
        Sdk.await { ChatScreen.messages(conversation.chatId).any { it.id == audio.id && it.extras?.localFileSize == 256L } }
        val file = File(ChatScreen.messages(conversation.chatId).single { it.id == audio.id }.extras!!.localFilePath!!)
        // Registers a 5000 ms duration for this file with the shadow player so that it can play
        // the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), ShadowMediaPlayer.MediaInfo(5000, 0))

        // Downloaded, the row no longer offers the file's size.
        Sdk.await { row()?.let { row -> textViewsOf(row).none { it.text.toString() == "256 B" } } == true }
        row()!!.findViewById<View>(IdRes.attachment_action).performClick()
        // 8 × 250 ms = 2 s of main looper time, so the position shown, which matches 0:01 to 0:09,
        // has passed one second.
        repeat(8) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }

        // The row's player runs: where it stands shows in place of the file's size.
        Sdk.await { row()?.let { row -> textViewsOf(row).any { it.text.matches(Regex("0:0[1-9]")) } } == true }
    }
}

/*
 * Renders chat messages through the chat adapter into a RecyclerView on a bare themed activity.
 * For each message type it checks which row holder the adapter picks, what each row shows and what
 * its taps send. The row listeners are fakes that record each call into heard as text, so tests
 * compare heard with expected strings. show submits messages newest first to a reversed list tall
 * enough to lay out every row. idle and idleFor move the main looper's clock, and frames are
 * paused so animations advance only with it. message numbers each message and stamps it later than
 * the one before.
 */
package app.chat2

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.Message
import app.chat.Message.MessageStatus
import app.chat.Message.MessageType
import app.chat.view.*
import app.chat3.ChatSession
import app.dialog.InfoFragment
import app.dialog.OptionsDialogFragment
import app.livechat.IdRes
import app.livechat.StringIds
import app.state.Chat
import app.state.ChatAgent
import app.store.MessageStore
import com.google.gson.Gson
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.ui.activities.ArticlesActivity
import androidx.appcompat.app.AppCompatActivity
import com.zoho.livechat.android.ui.customviews.CircularProgressView
import dialog.FormDialogFragment
import listeners.ItemClickHandler
import listeners.ItemListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import support.Sdk
import support.Stub
import java.io.File
import java.time.Duration

/** Messages put through the rows' adapter into a RecyclerView of the chat screen, as the chat screen shows them. */
@RunWith(RobolectricTestRunner::class)
class ChatRowsTest {
    /** What reached the listeners, as "member argument...". */
    private val heard = mutableListOf<String>()
    /**
     * Each handler only appends its name and arguments to heard; the two openFile overloads are
     * told apart by logging the file name or the message id.
     */
    private val clicks = object : ItemClickHandler {
        override fun onVideoReady(file: File) { heard += "onVideoReady" }
        override fun onCancelUpload(chatId: String, messageId: String) { heard += "onCancelUpload $chatId $messageId" }
        override fun onRetryUpload(chatId: String, messageId: String) { heard += "onRetryUpload $chatId $messageId" }
        override fun openFile(file: File) { heard += "openFile ${file.name}" }
        override fun openFile(view: ImageView, message: Message) { heard += "openFile ${message.messageId}" }
        override fun openVideo(file: File) { heard += "openVideo" }
        override fun onItemClick(message: Message) { heard += "onItemClick" }
        override fun onIconClick(message: Message) { heard += "onIconClick" }
        override fun onCloseClick(message: Message) { heard += "onCloseClick" }
        override fun onMessageClick(message: Message) { heard += "onMessageClick" }
        override fun onItemClicked(message: Message) { heard += "onItemClicked" }
        override fun onActionClick() { heard += "onActionClick" }
    }
    /**
     * onSendMessage logs message, type and value but not the id, and submit leaves out the
     * attachment id, so the expected strings below never contain them.
     */
    private val answers = object : ItemListener {
        override fun onConfirmClicked() { heard += "onConfirmClicked" }
        override fun onSendMessage(message: String, type: MessageType?, value: String?, id: String?) { heard += "onSendMessage $message $type $value" }
        override fun onDepartmentClicked(department: ChatAgent) { heard += "onDepartmentClicked" }
        override fun onOptionClicked(option: String, first: Boolean) { heard += "onOptionClicked $option $first" }
        override fun submit(conversationId: String?, type: MessageType, data: String, attachmentId: String?) { heard += "submit $conversationId $type $data" }
    }
    private lateinit var activity: AppCompatActivity
    private lateinit var adapter: FormService
    private lateinit var list: RecyclerView
    /**
     * Last time handed out; it starts at now, which gives every row the date label Today.
     */
    private var time = System.currentTimeMillis()
    /**
     * Feeds message ids m1, m2, … in order of creation within a test.
     */
    private var count = 0

    @Before
    fun setUp() {
        Sdk.start()
        // Frames come only as the clock moves, so the typing pulse, which starts itself again, cannot hold the thread.
        ShadowChoreographer.setPaused(true)
        // Keeps animators at their stated length as the looper's clock moves, which the typing dot
        // check relies on.
        ValueAnimator.setDurationScale(1f)
        activity = host()
        // The adapter starts empty for a chat at status 2 with the fake click handler; the answer
        // listener is attached right after.
        adapter = ChatAdapter(emptyList(), chat(2), true, clicks).apply { setMessageListener(answers) }
        list = RecyclerView(activity).apply {
            // Reverse layout puts adapter position 0 at the bottom, where the newest message goes.
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true)
            adapter = this@ChatRowsTest.adapter
            // 60000 px tall so every row of a test fits and gets a holder;
            // findViewHolderForAdapterPosition returns null for rows that are not laid out.
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60000)
        }
        activity.setContentView(list)
    }

    /**
     * Every chat shares conv1 and chat1 with the messages built below, so rows and the chat they
     * are bound to always match; only the status varies.
     */
    private fun chat(status: Int) = Chat("conv1", "chat1", "visitor1", 1L, status)

    /**
     * Visitor messages take the session's visitor id as sender and no display name; the rest come
     * from operator-ann named Ann. Meta is parsed from JSON text by Gson, or left null.
     */
    private fun message(type: MessageType, text: String? = null, fromVisitor: Boolean = false, status: MessageStatus = MessageStatus.Sent,
                        meta: String? = null, attachment: Message.Attachment? = null, typing: Boolean = false) =
        Message(null, "conv1", "chat1", type, status, "m${++count}", message = text, clientTime = ++time, serverTime = time,
            sender = if (fromVisitor) ChatSession.getVisitorId() else "operator-ann", displayName = if (fromVisitor) null else "Ann",
            meta = meta?.let { Gson().fromJson(it, Message.Meta::class.java) }, attachment = attachment, botTyping = typing)

    /**
     * One attachment serves every file, image, video and audio row; its 2048-byte size is checked
     * only for a 2 in the shown text.
     */
    private val file = Message.Attachment(fileName = "report.pdf", size = 2048, url = "/files/f1", type = "image/png")

    /** Shows the messages, oldest first (the newest at the bottom), and returns their rows in the same order. */
    private fun show(vararg messages: Message?): List<RecyclerView.ViewHolder> {
        // Example: show(a, b, c) submits [c, b, a], so c is position 0 at the bottom and a
        // position 2 on top; index 0 maps back to position 2, returning [a's row, b's row, c's
        // row]. Null entries reach the adapter as rows of their own.
        adapter.submitMessages(messages.reversed())
        idle()
        // The !! fails the test at once if a row was not laid out.
        return messages.indices.map { list.findViewHolderForAdapterPosition(messages.size - 1 - it)!! }
    }

    /** Runs what the main thread has to do in the next milliseconds (the rows' delayed taps, the typing pulse). */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main thread up to the next frame, which lays the rows out. */
    private fun idle() = idleFor(20)

    private fun RecyclerView.ViewHolder.text(id: Int) = itemView.findViewById<TextView>(id).text.toString()

    private fun RecyclerView.ViewHolder.visible(id: Int) = itemView.findViewById<View>(id).visibility == View.VISIBLE

    private fun RecyclerView.ViewHolder.click(id: Int) {
        itemView.findViewById<View>(id).performClick()
        // Runs the work a tap posts to the main thread before the test checks heard.
        idle()
    }

    @Test
    fun eachMessageGetsTheRowOfItsType() {
        // linkedMapOf keeps insertion order, so the keys and the expected holder classes line up
        // with the rows; every key is distinct, since each message has its own id.
        val rows = linkedMapOf(
            message(MessageType.Text, "Hi") to VisitorMessageViewHolder::class.java,
            message(MessageType.Question, "Where is my order?", fromVisitor = true) to VisitorMessageViewHolder::class.java,
            message(MessageType.Feedback) to InfoBannerViewHolder::class.java,
            message(MessageType.Article) to ArticleLinkViewHolder::class.java,
            message(MessageType.Text, meta = """{"type": "article"}""") to ArticleLinkViewHolder::class.java,
            message(MessageType.File, attachment = file) to FileMessageViewHolder::class.java,
            message(MessageType.Image, attachment = file) to FileMessageViewHolder2::class.java,
            message(MessageType.Video, attachment = file) to FileMessageViewHolder2::class.java,
            message(MessageType.Audio, attachment = file) to AttachmentViewHolder::class.java,
            message(MessageType.WidgetStarRating) to StarRatingViewHolder::class.java,
            message(MessageType.WidgetSlider) to WidgetSliderViewHolder::class.java,
            message(MessageType.WidgetRangeSlider) to WidgetSliderViewHolder::class.java,
            message(MessageType.WidgetMultiSelect) to MultiSelectViewHolder::class.java,
            message(MessageType.WidgetImage) to ImageItemHolder::class.java,
            message(MessageType.WidgetInputName) to NameFieldViewHolder::class.java,
            message(MessageType.WidgetInputTelephone) to PhoneFieldViewHolder::class.java,
            message(MessageType.WidgetInputEmail) to TextFieldViewHolder::class.java,
            message(MessageType.WidgetInputUrl) to TextInputHolder::class.java,
            message(MessageType.WidgetInputPassword) to TextIconInputHolder::class.java,
            message(MessageType.InlineForm) to FormViewHolder::class.java,
            message(MessageType.WidgetCalendar) to EmbeddedFormViewHolder::class.java,
            message(MessageType.WidgetInputDropdown) to ActionMessageViewHolder::class.java,
            message(MessageType.WidgetSingleSelection) to OptionsMessageViewHolder::class.java,
            message(MessageType.WidgetMultipleProduct) to CarouselHolder::class.java,
            message(MessageType.WidgetHappinessRating) to CarouselViewHolder::class.java,
            message(MessageType.WidgetLinks) to CardListViewHolder::class.java,
            message(MessageType.WidgetArticles) to ListCardViewHolder::class.java,
            message(MessageType.WidgetSingleProduct) to ImageBannerHolder::class.java,
            message(MessageType.InfoMessage) to TitleActionViewHolder::class.java,
            message(MessageType.RequestLog) to ActionTextHolder::class.java,
            message(MessageType.Text, typing = true) to TypingIndicatorViewHolder::class.java)

        // A null at each end checks that null entries also get rows, and that those rows are not
        // message rows.
        val holders = show(null, *rows.keys.toTypedArray(), null)

        assertEquals(rows.values.toList(), holders.drop(1).dropLast(1).map { it.javaClass })
        assertFalse(holders.first() is VisitorMessageViewHolder)
        assertFalse(holders.last() is VisitorMessageViewHolder)
        assertEquals(listOf(true, false), holders.subList(1, 3).map { (it as VisitorMessageViewHolder).isSelf })
        // The password field's icon container is drawn with a GradientDrawable background.
        assertTrue(holders.single { it is TextIconInputHolder }.itemView.findViewById<View>(IdRes.iconInputContainer).background is GradientDrawable)
    }

    @Test
    fun textRowsShowTheirTextSenderAndLinks() {
        val (operator, visitor) = show(message(MessageType.Text, "Our terms: https://example.org/terms"),
            message(MessageType.Question, "Thanks", fromVisitor = true))

        assertEquals("Our terms: https://example.org/terms", operator.text(IdRes.messageText))
        // An operator row labels its sender with the display name; a visitor row shows the siq_you
        // string instead.
        assertEquals("Ann", operator.text(IdRes.clv_message))
        assertEquals("Thanks", visitor.text(IdRes.messageText))
        assertEquals(activity.getString(StringIds.siq_you), visitor.text(IdRes.clv_message))
        assertEquals("Today", operator.text(IdRes.dateLabel_collapsed))
        // The operator's avatar is fetched from the stub server by sender id.
        Sdk.await { Stub.count("GET /visitor/v2/operators/operator-ann/avatar") > 0 }

        val text = operator.itemView.findViewById<TextView>(IdRes.messageText).text as android.text.Spanned
        // The URL in the text becomes exactly one clickable span; tapping it starts an ACTION_VIEW
        // intent for that URL.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(operator.itemView)
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/terms", opened.dataString)
    }

    @Test
    fun attachmentRowsShowTheirFileAndUploadProgress() {
        val uploading = message(MessageType.Image, fromVisitor = true, status = MessageStatus.Uploading, attachment = file)
        val (document, image, audio) = show(message(MessageType.File, attachment = file), uploading,
            message(MessageType.Audio, attachment = file))

        assertEquals("report.pdf", document.text(IdRes.fileName))
        // The type label is taken from the file name's extension.
        assertEquals("pdf", document.text(IdRes.fileType))
        assertTrue(document.text(IdRes.fileSize).contains("2"))
        assertTrue(document.visible(IdRes.fileDownloadLayout))
        assertTrue(image.text(IdRes.sizeText).contains("2"))
        // The uploading visitor image shows its tail layout.
        assertTrue(image.visible(IdRes.tailLayout))
        assertTrue(audio.text(IdRes.attachment_size).contains("2"))

        // Upload progress reaches the row as a payload list of payload type, message id and
        // percent; the row at that message's position then shows 40 and leaves indeterminate mode.
        adapter.notifyItemChanged(adapter.positionOf(uploading.messageId), listOf(FormService.PayloadType.Progress, uploading.messageId, 40))
        idle()
        val progress = image.itemView.findViewById<CircularProgressView>(IdRes.progressView)
        assertEquals(40, progress.progress)
        assertFalse(progress.isIndeterminate)
    }

    @Test
    fun articleAndRatingRowsOpenTheirScreens() {
        // The article row reads title and id from its meta; of the two Feedback messages, the one
        // with a rating attachment is the rated one.
        val (article, prompt, rated) = show(message(MessageType.Article, meta = """{"type": "article", "article_id": "a1", "article_title": "Returns"}"""),
            message(MessageType.Feedback), message(MessageType.Feedback, attachment = Message.Attachment(rating = 3)))

        assertEquals("Returns", article.text(IdRes.articleTitle))
        assertEquals("Article", article.text(IdRes.articleTypeLabel))
        // Tapping the article starts ArticlesActivity with the meta's article_id.
        article.click(IdRes.articleContainer)
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals(ArticlesActivity::class.java.name, opened.component!!.className)
        assertEquals("a1", opened.getStringExtra("article_id"))

        // A rated chat shows its rating and hides the action, while the prompt's action starts an
        // activity from the host with the chat id chat1 under chid.
        assertEquals("You rated the chat 3 of 3", rated.text(IdRes.infoTitle))
        assertFalse(rated.visible(IdRes.infoAction))
        assertEquals("How was your chat?", prompt.text(IdRes.infoTitle))
        prompt.click(IdRes.infoAction)
        assertEquals("chat1", shadowOf(activity).nextStartedActivity.getStringExtra("chid"))
    }

    @Test
    fun widgetsOnTheLastMessageSendTheVisitorsAnswer() {
        // Empty meta is enough for the star widget to show its stars.
        val (stars) = show(message(MessageType.WidgetStarRating, "Rate us", meta = "{}"))
        assertEquals("Rate us", stars.text(IdRes.messageText))
        assertTrue(stars.visible(IdRes.starRatingLayout))
        // The star tap is handled after a delay, hence the extra 100 ms; removeAt(0) leaves heard
        // empty for the range check.
        stars.click(IdRes.starRow3)
        idleFor(100)
        assertEquals("onSendMessage 3 WidgetStarRating 3", heard.removeAt(0))

        // Example: slider_data ["1","5","10"] gives min 1 and max 10 from its first and last
        // entries, and the starting value spans the whole range, "1 - 10"; confirming sends that
        // text with the two ends as a JSON array.
        val (range) = show(message(MessageType.WidgetRangeSlider, "How many?", meta = """{"slider_data": ["1", "5", "10"]}"""))
        assertEquals("1", range.text(IdRes.min_value_text))
        assertEquals("10", range.text(IdRes.max_value_text))
        assertEquals("1 - 10", range.text(IdRes.value_text))
        range.click(IdRes.confirm_button)
        assertEquals(listOf("onSendMessage 1 - 10 WidgetRangeSlider [\"1\",\"10\"]"), heard)
    }

    @Test
    fun recycledFileRowsTakeTheTapsOfTheirNewMessage() {
        // A 2048-byte local copy in the cache, named by the extras, so both rows treat the file as
        // downloaded.
        val local = File(activity.cacheDir, "report.pdf").apply { writeBytes(ByteArray(2048)) }
        val downloaded = Message.Extras(local.path, local.name, 2048, 1000, "0:01", null)
        val (document, audio) = show(message(MessageType.File, attachment = file).copy(extras = downloaded),
            message(MessageType.Audio, attachment = file).copy(extras = downloaded))
        // The downloaded document opens through the File overload, logged by file name.
        document.click(IdRes.fileBubble)
        assertEquals(listOf("openFile report.pdf"), heard)

        (document as VisitorMessageViewHolder).bind(chat(2), message(MessageType.File, fromVisitor = true, status = MessageStatus.Uploading, attachment = file))
        // After the same holder is rebound to an uploading visitor file, its bubble tap adds
        // nothing to heard, so the earlier openFile tap is gone.
        document.click(IdRes.fileBubble)
        // The failed audio still has downloaded extras, yet its download button asks to retry the
        // upload with the message's chat and id.
        val failed = message(MessageType.Audio, fromVisitor = true, status = MessageStatus.Failure, attachment = file).copy(extras = downloaded)
        (audio as VisitorMessageViewHolder).bind(chat(2), failed)
        audio.click(IdRes.attachment_download)
        assertEquals(listOf("openFile report.pdf", "onRetryUpload chat1 ${failed.messageId}"), heard)
    }

    @Test
    fun fieldTextReachesTheFormDataUntilItsRowIsRecycled() {
        val (name, phone) = show(message(MessageType.WidgetInputName, "Your name?"), message(MessageType.WidgetInputTelephone, "Your phone?"))
        assertEquals("Your name?", name.text(IdRes.nameFieldTitle))

        // Both fields write under the key value of the adapter's one form data map; the phone
        // field overwrites the name and adds ccode +1.
        name.itemView.findViewById<EditText>(IdRes.nameFieldInput).setText("Ann")
        assertEquals(mapOf("value" to "Ann"), adapter.formData)
        phone.itemView.findViewById<EditText>(IdRes.phoneFieldInput).setText("5550100")
        assertEquals(mapOf("value" to "5550100", "ccode" to "+1"), adapter.formData)

        // Once recycled, the name field no longer writes, so value keeps the phone number.
        adapter.onViewRecycled(name)
        name.itemView.findViewById<EditText>(IdRes.nameFieldInput).setText("Bob")
        assertEquals("5550100", adapter.formData["value"])
    }

    @Test
    fun formsAndOptionsOpenTheirDialogs() {
        // The test chat is stored and chat1 marked active before the form row is shown and tapped.
        ChatProvider.saveChat(chat(2))
        MessageStore.activeChatId = "chat1"
        val (form) = show(message(MessageType.InlineForm, "Book a demo", meta = """{"title": "Demo"}"""))
        assertEquals("Book a demo", form.text(IdRes.formTitle))
        // The form button opens a FormDialogFragment titled from meta; confirming calls submit
        // with the conversation id, the type and the typed text.
        form.click(IdRes.attachmentButton)
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<FormDialogFragment>().single()
        assertEquals("Demo", dialog.requireView().findViewById<TextView>(IdRes.titleText).text.toString())
        dialog.requireView().findViewById<EditText>(IdRes.textInput).setText("Tuesday")
        dialog.requireView().findViewById<View>(IdRes.confirm_button).performClick()
        assertEquals(listOf("submit conv1 InlineForm Tuesday"), heard)

        val (dropdown) = show(message(MessageType.WidgetInputDropdown, "Pick a size", meta = """{"options": ["S", "M"]}"""))
        assertEquals("Pick a size", dropdown.text(IdRes.actionMessageTitle))
        dropdown.click(IdRes.actionButton)
        // The options dialog appears only after a delay, hence 200 ms of main-thread time.
        idleFor(200)
        assertTrue(activity.supportFragmentManager.fragments.any { it is OptionsDialogFragment })
        // The host has no action bar, so this toolbar is the options dialog's own; its first menu
        // item carries strNBeta.
        val toolbar = activity.findViewById<Toolbar>(IdRes.toolbar)
        assertEquals(activity.getString(StringIds.strNBeta), toolbar.menu.getItem(0).title.toString())

        // The last message's input shows without meta too
        assertTrue(show(message(MessageType.InlineForm, "Book a call"))[0].visible(IdRes.attachmentButton))
        assertTrue(show(message(MessageType.WidgetInputDropdown, "Pick a colour"))[0].visible(IdRes.actionButton))
        assertTrue(show(message(MessageType.WidgetStarRating, "Rate us"))[0].visible(IdRes.starRatingLayout))

        val (picker) = show(message(MessageType.WidgetCalendar, "When?", meta = """{"title": "Pick a day"}"""))
        // Tapping the calendar row's divider opens, after a delay, an InfoFragment titled from
        // meta.
        picker.click(IdRes.embeddedFormDivider)
        idleFor(200)
        val info = activity.supportFragmentManager.fragments.filterIsInstance<InfoFragment>().single()
        assertEquals("Pick a day", info.requireView().findViewById<TextView>(IdRes.titleText).text.toString())
    }

    @Test
    fun cardsBannersAndTypingShowTheirContent() {
        val rows = show(message(MessageType.WidgetMultipleProduct, "Our picks"), message(MessageType.WidgetHappinessRating, "How do you feel?"),
            message(MessageType.WidgetLinks, "Useful links"), message(MessageType.WidgetArticles, "Read more"),
            message(MessageType.WidgetSingleProduct), message(MessageType.InfoMessage), message(MessageType.RequestLog, "Send your logs"),
            message(MessageType.Text, typing = true))

        // Each card type keeps its title in a different view.
        assertEquals(listOf("Our picks", "How do you feel?", "Useful links", "Read more"),
            listOf(rows[0].text(IdRes.carousel_title), rows[1].text(IdRes.carouselTitle), rows[2].text(IdRes.titleText), rows[3].text(IdRes.messageText)))
        assertTrue(rows[4].visible(IdRes.image_banner_container))
        assertEquals(activity.getString(StringIds.titleActionText), rows[5].text(IdRes.titleActionTitle))
        assertEquals("Send your logs", rows[6].text(IdRes.action_text_title))
        val dot = rows[7].itemView.findViewById<View>(IdRes.typingDot1)
        // With frames paused, each 30 ms step moves the clock and lets a frame run, so after 300
        // ms the first typing dot is scaled above 1.
        repeat(10) { idleFor(30) }
        assertTrue(dot.scaleX > 1f)
        // Recycling the row stops the pulse and puts the dot back at scale 1, where it stays
        // through another 300 ms.
        adapter.onViewRecycled(rows[7])
        repeat(10) { idleFor(30) }
        assertEquals(1f, dot.scaleX)
    }

    @Test
    fun actionButtonsReachTheListenerInTheirChatStates() {
        val (waiting) = show(message(MessageType.InfoMessage))
        // At chat status 2 the info row's action button reaches onActionClick.
        waiting.click(IdRes.titleActionButton)
        assertEquals(listOf("onActionClick"), heard)

        // At status 7 a RequestLog with action_enabled shows its button, whose tap also reaches
        // onActionClick.
        adapter.setChat(chat(7))
        val (logs) = show(message(MessageType.RequestLog, "Send your logs", meta = """{"action_enabled": true}"""))
        assertTrue(logs.visible(IdRes.action_text_button))
        logs.click(IdRes.action_text_button)
        assertEquals(listOf("onActionClick", "onActionClick"), heard)
    }

    @Test
    fun suggestionsAndConfirmShowOnTheLastMessageOnly() {
        val suggested = """{"suggestions": ["Yes", "No"]}"""
        // Both messages carry the same suggestions, but only the last one shows its chips.
        val (earlier, last) = show(message(MessageType.Text, "Shall we?", meta = suggested), message(MessageType.Text, "Ready?", meta = suggested))
        assertFalse(earlier.visible(IdRes.rv_chips))
        assertTrue(last.visible(IdRes.rv_chips))
        val chips = last.itemView.findViewById<RecyclerView>(IdRes.rv_chips)
        assertEquals(2, chips.adapter!!.itemCount)
        // A plain string chip sends its text with null type and null value.
        chips.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(IdRes.chip_box_bubble).performClick()
        assertEquals(listOf("onSendMessage Yes null null"), heard)
        // Suggestions given as objects show their text field on the chip.
        val (sizes) = show(message(MessageType.Text, "Which size?", meta = """{"suggestions": [{"text": "Small", "id": "s"}]}"""))
        val chip = sizes.itemView.findViewById<RecyclerView>(IdRes.rv_chips).findViewHolderForAdapterPosition(0)!!
        assertEquals("Small", chip.itemView.findViewById<TextView>(IdRes.suggestion_text_bubble).text.toString())

        val (confirm) = show(message(MessageType.Text, "Is that right?", meta = """{"interactive": true, "confirmation": true}"""))
        assertTrue(confirm.visible(IdRes.cv_confirm))
        // Two taps on the confirm chip reach onConfirmClicked only once.
        confirm.click(IdRes.chip_confirm)
        confirm.click(IdRes.chip_confirm)
        assertEquals("onConfirmClicked", heard.single { it.startsWith("onConfirm") })
    }

    @Test
    fun retryIsOfferedOnAFailedMessageOnlyAndNeverAtStatus4() {
        val failed = message(MessageType.Image, fromVisitor = true, status = MessageStatus.Failure, attachment = file)
        val uploading = message(MessageType.Image, fromVisitor = true, status = MessageStatus.Uploading, attachment = file)
        val (failedRow, uploadingRow) = show(failed, uploading)

        uploadingRow.click(IdRes.clickTarget)
        // The uploading row's tap cancels and the failed row's tap retries, each with chat1 and
        // its own message id, in tap order.
        failedRow.click(IdRes.clickTarget)
        assertEquals(listOf("onCancelUpload chat1 ${uploading.messageId}", "onRetryUpload chat1 ${failed.messageId}"), heard)

        heard.clear()
        // At status 4 the adapter rebinds every row, and the failed message's tap then reaches no
        // listener.
        adapter.setChat(chat(4))
        adapter.notifyDataSetChanged()
        idle()
        show(failed)[0].click(IdRes.clickTarget)
        assertEquals(emptyList<String>(), heard)
    }
}

/** A plain screen in the SDK's theme to hold the rows; without a window action bar, as the options dialog brings its own. */
fun host(): AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java)
    .apply { get().setTheme(app.livechat.R.style.Theme_LiveChat_NoActionBar) }.setup().get()

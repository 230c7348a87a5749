package support;

import android.app.Application;
import android.content.pm.ProviderInfo;

import com.zoho.livechat.android.provider.ChatProvider;
import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.lang.reflect.Field;

import api.ApiConfig;
import app.chat3.ChatSession;
import app.livechat.SalesIQ;
import app.prefs.AppPreferences;

import app.pex.PexManager;
import pexclient.PexSession;

/**
 * The host application of every test. Robolectric keeps static fields from one test to the next, so the SDK's
 * singletons are dropped first; then the SDK's init provider is started, as Android does when the process starts.
 */
public class TestApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The last test's SDK stops: its background thread takes no more work, its connection closes.
        if (SalesIQ.getApplicationManager() != null) {
            SalesIQ.getApplicationManager().getHandler().getLooper().quit();
        }
        PexManager.disconnect();
        PexManager.clearSession();
        closeDatabase();
        // Cleared after closing, so the provider opens a new helper on this app's files.
        reset(ChatProvider.class, ChatProvider.INSTANCE, "helper");
        reset(SalesIQ.class, null, "applicationManager");
        reset(SalesIQ.class, null, "listener");
        reset(SalesIQ.ChatApi.class, null, "departmentIds");
        reset(AppPreferences.class, null, "application");
        reset(ApiConfig.class, null, "region");
        reset(ChatSession.class, null, "sessionPath");
        reset(PexSession.class, null, "instance");
        reset(PexManager.class, null, "sessionClient");
        reset(chat.messages.data.MessagesRepositoryImpl.class, null, "instance");
        reset(conversation.data.ConversationsLocalDataSource.class, null, "INSTANCE");
        reset(app.remote.CommonRemoteDataSource.class, null, "instance");
        reset(conversations.data.ConversationsRepository.class, null, "instance");
        app.chat3.ChatPrefs.reset();
        reset(app.conversations.wms.WmsConversationsEventsHandler.class, null, "instance");
        // activeChatId is a field of the MessageStore object, not a static one, so the owner is
        // passed.
        reset(app.store.MessageStore.class, app.store.MessageStore.INSTANCE, "activeChatId");
        // A live message that was being handled when the last test ended still holds its lock; the next test's
        // messages would wait for it for ever.
        release(app.coroutines.MainThreadScope.Locks.INSTANCE.getMessagesMutex());
        release(app.sync.SyncLocks.Conversations.INSTANCE.getMutex());
        ProviderInfo info = new ProviderInfo();
        info.authority = "app.livechat.initprovider";
        // attachInfo runs the provider's onCreate, as Android does at process start.
        new MobilistenInitProvider().attachInfo(this, info);
        // A thread of the last test may have opened its app's store again meanwhile: this app's is opened afresh.
        closeDatabase();
        reset(ChatProvider.class, ChatProvider.INSTANCE, "helper");
    }

    private static void release(kotlinx.coroutines.sync.Mutex lock) {
        // With a null owner, unlock does not check who took the lock, so a lock left by any
        // coroutine is released.
        if (lock.isLocked()) lock.unlock(null);
    }

    /** Closes the last test's database, which its own app's files held. */
    private static void closeDatabase() {
        try {
            Field f = ChatProvider.class.getDeclaredField("helper");
            f.setAccessible(true);
            Object helper = f.get(ChatProvider.INSTANCE);
            // Null when no test has opened the store yet.
            if (helper != null) ((android.database.sqlite.SQLiteOpenHelper) helper).close();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a static (or an object's) field back to null. */
    public static void reset(Class<?> type, Object owner, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(owner, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

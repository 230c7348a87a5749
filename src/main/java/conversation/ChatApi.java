/*
 * Declares chat network operations as Kotlin suspend functions seen from Java. Each takes a
 * Continuation and returns Object, which is either the ApiResult or the coroutine suspension
 * marker; getSession returns its ApiResult directly. ChatApiDefaults supplies the default-argument
 * entry point for startConversation.
 */
package conversation;

import app.account.RegistrationResult;
import app.result.ApiResult;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public interface ChatApi {

    Object login(String name, String email, Continuation<? super ApiResult<Unit>> continuation);

    ApiResult<Unit> getSession();

    Object register(String name, String email, String phone, String message, String department, Continuation<? super ApiResult<RegistrationResult>> continuation);

    Object startConversation(String name, String email, boolean sendWelcome, boolean canSkipQueueAssignment, String language, String title, String department, Function1<? super String, Unit> callback, Continuation<? super ApiResult<Unit>> continuation);

    Object markRead(String chid, Integer count, Continuation<? super ApiResult<Unit>> continuation);

    final class ChatApiDefaults {
        /**
         * Bit 128 of mask (1 << 7) stands for the eighth argument, callback. When that bit is set,
         * callback is passed as null, and every other argument is passed unchanged. A non-null
         * handler marks a super call, which is rejected with an exception.
         */
        public static Object startConversation$default(ChatApi chatApi, String name, String email, boolean sendWelcome, boolean canSkipQueueAssignment, String language, String title, String department, Function1 callback, Continuation continuation, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: startConversation");
            }
            return chatApi.startConversation(name, email, sendWelcome, canSkipQueueAssignment, language, title, department, (mask & 128) != 0 ? null : callback, continuation);
        }
    }
}

/*
 * Declares Retrofit endpoints for a visitor to start a conversation, leave a message and join a
 * conversation, each under the screen name path. Every method takes a Continuation and returns
 * Object, the form Retrofit accepts for Kotlin suspend functions, so Kotlin callers simply await a
 * Response. The caller builds the body as a raw RequestBody, and every response is wrapped in
 * RestResponse.
 */
package chat.visitor.api;

import retrofit2.Response;

import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.POST;
import retrofit2.http.Path;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import okhttp3.RequestBody;

import app.conversation.VisitorConversation;
import app.network.ApiEndpoint;
import app.rest.RestResponse;

public interface VisitorConversationApi {

    @POST("visitor/v2/{screen_name}/conversations")
    @ApiEndpoint
    Object startConversation(
            @Path("screen_name") String screenName,
            @Body RequestBody body,
            Continuation<? super Response<RestResponse<VisitorConversation>>> continuation);

    /**
     * This uses PUT instead of POST and returns the same conversation wrapper as
     * startConversation.
     */
    @PUT("visitor/v2/{screen_name}/conversations/leavemessage")
    @ApiEndpoint
    Object leaveMessage(
            @Path("screen_name") String screenName,
            @Body RequestBody body,
            Continuation<? super Response<RestResponse<VisitorConversation>>> continuation);

    /**
     * Joining needs the conversation id in the path and returns a Unit payload, so callers only
     * get the status and wrapper.
     */
    @POST("visitor/v2/{screen_name}/conversations/{conversation_id}/join")
    @ApiEndpoint
    Object joinConversation(
            @Path("screen_name") String screenName,
            @Path("conversation_id") String conversationId,
            @Body RequestBody body,
            Continuation<? super Response<RestResponse<Unit>>> continuation);
}

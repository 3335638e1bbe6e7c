/*
 * Exercises the HTTP API client against the server started once for the class. It covers token
 * handling in execute, the mapping of error responses to exceptions, guest and user resources, and
 * content upload and text processing. setUp gives each test a fresh client with the server's
 * client id and secret and an in-memory token store. Tests build resources on that client's root,
 * each with an OAuth2Filter for the token it needs. execute runs an ApiRunnable and, when a token
 * is missing or rejected, fetches or refreshes one and runs the runnable again; the first three
 * tests pin down which failures it cures and which it rethrows.
 */
package com.obnebex.api.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.obnebex.api.client.SpritzApiClient.AccessType;
import com.obnebex.api.client.exception.AccessDeniedException;
import com.obnebex.api.client.exception.UnauthorizedException;
import com.obnebex.api.client.http.OAuth2Filter;
import com.obnebex.api.client.http.WebTarget;
import com.obnebex.api.client.model.OAuth2Tokens;
import com.obnebex.api.client.resource.ApiInfoResource;
import com.obnebex.api.client.resource.ContentResource;
import com.obnebex.api.client.resource.ContentVersionResource;
import com.obnebex.api.client.resource.GuestTokenResource;
import com.obnebex.api.client.resource.MiscResource;
import com.obnebex.api.client.resource.PublisherResource;
import com.obnebex.api.client.resource.TokenInfoResource;
import com.obnebex.api.client.resource.TokenResource;
import com.obnebex.api.client.resource.UserResource;
import com.obnebex.api.client.resource.guest.GuestResource;
import com.obnebex.api.client.resource.user.ProfileImageResource;
import com.obnebex.api.common.APIException;
import com.obnebex.api.common.Errors;
import com.obnebex.api.common.model.Content;
import com.obnebex.api.common.model.ContentVersion;
import com.obnebex.api.common.model.Invitation;
import com.obnebex.api.common.model.Publisher;
import com.obnebex.api.common.model.SpritzifiedText;
import com.obnebex.api.common.model.User;
import com.obnebex.api.common.model.event.SpritzClientEvent;
import com.obnebex.api.common.model.event.SpritzClientEventBatch;
import com.obnebex.api.common.model.oauth.TokenData;
import com.obnebex.api.common.model.oauth.TokenInfo;
import com.obnebex.api.common.util.net.RetrievedContent;
import com.obnebex.engine.SpritzText;
import com.obnebex.engine.codec.SpritzTextContainerV2;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.server.StandInServer;

public class SpritzApiClientTest {

    private static StandInServer server;
    private SpritzApiClient client;
    private WebTarget root;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // A new client for every test, so tokens stored by one test never reach the next.
        client = new SpritzApiClient(server.getApiRoot());
        client.setOAuth2ClientInfo(StandInServer.CLIENT_ID, StandInServer.CLIENT_SECRET);
        // The client keeps its tokens here, and tests read the client, user and refresh tokens
        // back from the store.
        client.setTokenStore(new InMemoryTokenStore());
        root = client.getApiRoot();
    }

    private TokenResource tokens() {
        // Uses the client's own client info and object mapper, so token calls go out as the
        // client's own would.
        return new TokenResource(root, client.getOAuthClientInfo(), client.getMapper());
    }

    @Test
    public void executeObtainsClientTokenAndRefreshesRejectedUserToken() {
        OAuth2Tokens login = tokens().getUserTokens(StandInServer.USERNAME, StandInServer.PASSWORD);
        // A user access token the server does not know, paired with a valid refresh token.
        client.setUserTokens("expired", login.getRefreshToken());
        User[] me = new User[1];
        // No client token yet: the filter's IllegalStateException fetches one; the unknown user
        // token's 401 refreshes the user tokens; each time the runnable runs again.
        client.execute(api -> {
            new PublisherResource(api.getApiRoot(), api.getOAuth2Filter(AccessType.client)).getAll(0, 5);
            me[0] = new UserResource(api.getApiRoot(), api.getOAuth2Filter(AccessType.user)).getCurrentUser();
        });

        assertEquals(StandInServer.USER_ID, me[0].getId());
        assertNotNull(client.getTokenStore().getClientAccessToken());
        // The refresh replaced the stored refresh token with a new one.
        assertNotEquals(login.getRefreshToken(), client.getTokenStore().getRefreshToken());
        // The access token the store now holds belongs to the logged-in user and was issued to
        // this client.
        TokenInfo info = new TokenInfoResource(root).get(client.getTokenStore().getAccessToken());
        assertEquals(Arrays.asList(StandInServer.USER_ID, StandInServer.USERNAME, StandInServer.CLIENT_ID),
                Arrays.asList(info.getUserid(), info.getUsername(), info.getAudience()));
    }

    @Test
    public void errorResponsesMapToExceptions() {
        OAuth2Filter clientToken = new OAuth2Filter(tokens().getClientAccessToken().getAccessToken());
        // An unknown content id comes back as an APIException carrying its error code.
        APIException apiError = assertThrows(APIException.class, () -> new ContentVersionResource(root, clientToken)
                .findByContentId("unknown", true, true, true, false, 0, 1, null));
        assertEquals(Errors.ContentVersion.GetFailedInvalidContentId, apiError.getCode());
        // A client token on a user resource is denied, while a token the server does not know is
        // unauthorized.
        assertThrows(AccessDeniedException.class, () -> new UserResource(root, clientToken).getCurrentUser());
        assertThrows(UnauthorizedException.class, () -> new UserResource(root, new OAuth2Filter("unknown")).getCurrentUser());

        // A refused refresh ends execute with the AuthenticationException.
        client.setUserTokens("expired", "unknown");
        AuthenticationException authError = assertThrows(AuthenticationException.class, () -> client.execute(
                api -> new UserResource(api.getApiRoot(), api.getOAuth2Filter(AccessType.user)).getCurrentUser()));
        // The refused grant keeps HTTP status 400, with the OAuth error code as its message.
        assertEquals(400, authError.getHttpStatusCode());
        assertEquals("invalid_grant", authError.getMessage());
        // A form field without a value goes out empty, so the refused grant comes back as such.
        assertThrows(AuthenticationException.class, () -> tokens().getUserTokens(null));
    }

    /**
     * The timeout fails the test if execute keeps retrying instead of rethrowing.
     */
    @Test(timeout = 20000)
    public void executeRethrowsWhatNoTokenCures() {
        ApiRunnable currentUser = api -> new UserResource(api.getApiRoot(), api.getOAuth2Filter(AccessType.user)).getCurrentUser();
        // No user token: the client token fetched on the first try does not help.
        assertThrows(IllegalStateException.class, () -> client.execute(currentUser));
        // A rejected user token and no refresh token.
        client.setUserTokens("expired", null);
        // With no refresh token to try, the 401 is rethrown as an UnauthorizedException.
        assertThrows(UnauthorizedException.class, () -> client.execute(currentUser));
    }

    @Test
    public void guestAndUserResources() {
        OAuth2Filter clientToken = new OAuth2Filter(tokens().getClientAccessToken().getAccessToken());
        // The API info call is made without any token filter.
        assertNotNull(new ApiInfoResource(root).get());

        // A guest token fetched with the client token identifies the guest, who can post an event
        // batch. The reply lists the id of each stored event.
        TokenData guestToken = new GuestTokenResource(root, clientToken).get();
        OAuth2Filter guest = new OAuth2Filter(guestToken.getToken());
        assertEquals(guestToken.getUserid(), new GuestResource(root, guest).getCurrentGuest().getId());
        assertEquals(Collections.singletonList(7), new com.obnebex.api.client.resource.guest.SpritzClientEventResource(
                root, guest, guestToken.getUserid()).create(batch(7)));

        User user = new User();
        user.setEmail("new@localhost");
        user.setPassword("pw");
        // The user is created with the client token, and its id is used for the user-scoped calls
        // below.
        User created = new UserResource(root, clientToken).create(user);
        // Copies keep every field: the join address, the extra map and an invitation's remaining uses.
        user.setJoinIp("192.0.2.1");
        user.setExtra(Collections.singletonMap("plan", "free"));
        Invitation invitation = new Invitation();
        invitation.setRemainingCount(3);
        user.setInvites(Collections.singleton(invitation));
        User copy = (User) user.copy();
        assertEquals("192.0.2.1", copy.getJoinIp());
        assertEquals(user.getExtra(), copy.getExtra());
        assertEquals(3, copy.getInvites().iterator().next().getRemainingCount());
        // The new user logs in with the email and password it was created with.
        OAuth2Filter userToken = new OAuth2Filter(tokens().getUserTokens("new@localhost", "pw").getAccessToken());
        assertEquals(Collections.singletonList(8), new com.obnebex.api.client.resource.user.SpritzClientEventResource(
                root, userToken, created.getId()).create(batch(8)));
        ProfileImageResource image = new ProfileImageResource(root, userToken, created);
        // The profile image is saved and read back byte for byte.
        image.save(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, image.get());

        Publisher publisher = new Publisher();
        publisher.setDomain("news.localhost");
        String publisherId = new PublisherResource(root, userToken).create(publisher).getId();
        // The publisher is found again by its domain, used as the hostname.
        assertEquals(publisherId, new PublisherResource(root, userToken).getByHostname("news.localhost").getContent().get(0).getId());
    }

    @Test
    public void contentIsSpritzifiedFromUploadedData() {
        OAuth2Filter token = new OAuth2Filter(tokens().getClientAccessToken().getAccessToken());
        // The server's processed text decodes to the same words as a local parse of the input.
        SpritzifiedText spritzified = new MiscResource(root, token).spritzify("Read this. Fast.", Locale.US);
        assertEquals(parse("Read this. Fast."), decode(spritzified.getSd0(), spritzified.getSd1(), spritzified.getSd2()));

        Content content = new Content();
        content.setUrl("http://news.localhost/story");
        content.setLocale(Locale.US);
        content = new ContentResource(root, token).create(content);
        ContentVersionResource versions = new ContentVersionResource(root, token);
        String contentId = content.getId();
        // Before any page is uploaded, the lookup asks for data and puts the content's URL in the
        // message.
        APIException needData = assertThrows(APIException.class, () -> versions.findByContentId(contentId, true, true, true, false, 0, 1, null));
        assertEquals(Errors.ContentVersion.GetFailedNeedData, needData.getCode());
        assertEquals("http://news.localhost/story", needData.getMessage());

        byte[] html = "<html><body><p>One two. Three!</p></body></html>".getBytes(StandardCharsets.UTF_8);
        // Uploading the page creates a version whose plain text is taken from the HTML with its
        // tags removed.
        versions.create(contentId, new Date(), html.length, "text/html", new RetrievedContent("text/html", html), false, true);
        ContentVersion version = versions.findByContentId(contentId, true, true, true, false, 0, 1, null).getContent().get(0);
        assertEquals("One two. Three!", version.getPlainText());
        assertEquals(parse("One two. Three!"), decode(version.getSd0(), version.getSd1(), version.getSd2()));

        // The page uploaded again makes a second version; a page of one, the second, holds just one.
        versions.create(contentId, new Date(), html.length, "text/html", new RetrievedContent("text/html", html), false, true);
        assertEquals(1, versions.findByContentUrl("http://news.localhost/story", false, false, 1, 1).getContent().size());
        // The version can also be found by the hash of the raw page it was built from.
        assertEquals(1, versions.findByRawSourceHash(version.getRawSourceHashes().get(0), false, false, 1, 1).getContent().size());
    }

    /**
     * Loads the text with the engine's parser and returns its word list as a string, the same form
     * decode returns.
     */
    private static String parse(String plainText) {
        SpritzText text = new SpritzText();
        text.load(new StringReader(plainText), Locale.US);
        return text.getWords().toString();
    }

    @SuppressWarnings("unchecked")
    private static String decode(Object format, Object sd1, Object sd2) {
        // The first field holds the format id. The second and third fields become the container's
        // sd0 and sd1, shifted down by one.
        assertEquals(SpritzTextContainerV2.FORMAT_ID, format);
        SpritzTextContainerV2 container = new SpritzTextContainerV2();
        container.setSd0((List<Object>) sd1);
        container.setSd1((List<Object>) sd2);
        SpritzText text = new SpritzText();
        text.load(container);
        return text.getWords().toString();
    }

    /**
     * One event named start, with the given id and the current time, in a batch with a test OS
     * name. The event endpoints reply with this id.
     */
    private static SpritzClientEventBatch batch(int eventId) {
        SpritzClientEvent event = new SpritzClientEvent();
        event.setId(eventId);
        event.setTime(new Date());
        event.setName("start");
        SpritzClientEventBatch batch = new SpritzClientEventBatch();
        batch.setClientOS("test");
        batch.setClientEvents(Collections.singletonList(event));
        return batch;
    }
}

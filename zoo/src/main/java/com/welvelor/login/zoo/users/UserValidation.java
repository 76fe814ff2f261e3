package com.welvelor.login.zoo.users;

import com.welvelor.login.oauth.beans.Environment;
import com.welvelor.login.oauth.users.User;
import com.welvelor.login.utils.HttpUtils;
import com.welvelor.login.utils.Version;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that exposes the ability to do validation of a user at the login service.
 */
public class UserValidation {
	
	/**
	 * Exposes the ability to check the validity of the provided user id.
	 * 
	 * @param userId The id of the user to check.
	 * 
	 * @return A {@link Maybe} with the parsed user if companies were found for the provided id, and an empty {@link Maybe} otherwise.
	 */
	static public Maybe<User> isValid(String userId) {
        
        // A fresh Key is created per call, so every request uses its own shared key for the reply.
        return Single

        	.fromCallable(Key::new)

        	.flatMapMaybe(key -> doRequest(userId, key))

        	.subscribeOn(Schedulers.computation())
        	
        	.map(UserParser::parse);
        
	}

	/**
	 * Perform the request to check the users validity.
	 * 
	 * @param userId The user id
	 * @param key  The encryption key
	 * @return An {@link Maybe} with the results.
	 */
	static protected Maybe<JSONObject> doRequest(String userId, Key key) {
		
		return HttpUtils.buildPost(getURI(), HttpUtils.ContentType.JSON, buildBody(userId, key))
					.map(HttpRequest.Builder::build)
					.flatMapMaybe(request -> HttpUtils.doRequest(request, HttpResponse.BodyHandlers.ofByteArray()))
					.map(bytes -> decrypt(bytes, key))
					.filter(companies -> companies.length() > 0)
					.map(companies -> wrap(userId, companies))
					;
	}
	
	/**
	 * Decrypts the response into an array of companies.
	 * 
	 * @param data The encrypted response
	 * @param key The encryption key
	 * @return The decrypted array.
	 * @throws Exception
	 */
	static protected JSONArray decrypt(byte[] data, Key key) throws Exception {
		// Throws if the decrypted text is not a JSON array, which errors the Maybe.
		return new JSONArray(Key.decrypt(data, key));
	}

	/**
	 * 
	 * @param userId Id of the user to validate
	 * @param key The encryption key
	 * @return The request body.
	 */
	static protected HttpRequest.BodyPublisher buildBody(String userId, Key key) {
		
		JSONObject data = new JSONObject();
		
		data.put("email", userId);
		
		data.put(VERSION_KEY, Version.VERSION);
		
		// The server needs this shared key to encrypt its reply for this client.
		data.put(SHARED_KEY, key.getSharedKey());
		
		return HttpRequest.BodyPublishers.ofString(data.toString());
		
	}
	
	/**
	 * 
	 * @param email The email to wrap the array with.
	 * @param array The array to wrap.
	 * @return An object of the form {@code { email: <the requested email>, companies: <the array parameter> } }
	 */
	static protected JSONObject wrap(String email, JSONArray array) {
		
		JSONObject result = new JSONObject();
		
		result.put("email", email);
		
		result.put("companies", array);
		
		return result;
	}

	/**
	 * 
	 * @return The {@link URI} to the API call.
	 */
	static protected URI getURI() {
		
		return URI.create(USER_VALIDATION_BASE_URL);
		
	}
	
	private static final Environment ENVIRONMENT = Environment.get();
	
    /**
     * The host name varies by environment through the inserted fragment, fixed once at class load.
     */
    private static final String USER_VALIDATION_BASE_URL = MessageFormat.format(System.getProperty("candata.validation.url", "https://api-proxy{0}.auth-gateway.example/login/userInfo"), ENVIRONMENT.getURLInsert());
    
    private static final String VERSION_KEY = "version";

	private static final String SHARED_KEY = "shared";

    
}

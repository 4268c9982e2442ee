/*
 * Validates each POSTed feedback with check, which returns the first problem found or null, and
 * only then adds it to a synchronized list that received() copies for tests. check needs a
 * non-blank message, a recipient of Customer or Developer, an email that is empty or
 * address-shaped, and images with an image/ type and MIME-Base64 data; any other request gets 404.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the feedback service (FeedbackApi): POST /feedback/ takes the app's Feedback JSON
 * {name, email, recipient, category, message, images: [{mimeType, data}]}, checks it, keeps it
 * for received() and answers 200 with no body (the app reads only the status); a malformed one
 * gets 400.
 */
public class FeedbackService implements StubServer.Handler {

    private final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());

    /** The feedback accepted so far, oldest first. */
    public List<JsonObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Override
    public void handle(StubServer.Request request, StubServer.Response response) throws IOException {
        if (!request.method.equals("POST") || !request.path.equals("/feedback/")) {
            response.error(404, "not found");
            return;
        }
        JsonObject feedback = StubServer.bodyObject(request);
        String problem = check(feedback);
        if (problem != null) {
            response.error(400, problem);
            return;
        }
        received.add(feedback);
    }

    private static boolean isString(JsonObject json, String name) {
        return json.has(name) && json.get(name).isJsonPrimitive() && json.get(name).getAsJsonPrimitive().isString();
    }

    /** What is wrong with the feedback, or null. */
    static String check(JsonObject feedback) {
        if (feedback == null) return "body is not a JSON object";
        for (String name : new String[]{"name", "email", "recipient", "category", "message"}) {
            if (feedback.has(name) && !isString(feedback, name)) return name + " is not a string";
        }
        if (!isString(feedback, "message") || feedback.get("message").getAsString().trim().isEmpty()) return "no message";
        String recipient = isString(feedback, "recipient") ? feedback.get("recipient").getAsString() : "";
        if (!recipient.equals("Customer") && !recipient.equals("Developer")) return "unknown recipient " + recipient;
        String email = isString(feedback, "email") ? feedback.get("email").getAsString() : "";
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "bad email " + email;
        if (feedback.has("images")) {
            if (!feedback.get("images").isJsonArray()) return "images is not an array";
            for (JsonElement image : feedback.getAsJsonArray("images")) {
                if (!image.isJsonObject() || !isString(image.getAsJsonObject(), "mimeType")
                        || !image.getAsJsonObject().get("mimeType").getAsString().startsWith("image/")
                        || !isString(image.getAsJsonObject(), "data")) return "bad image";
                try {
                    Base64.getMimeDecoder().decode(image.getAsJsonObject().get("data").getAsString());
                } catch (IllegalArgumentException e) {
                    return "image data is not Base64";
                }
            }
        }
        return null;
    }
}

package fr.renrenix.rp.vote.integration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Reads the JSON bodies of the vote sites and of the Top.gg relay. Every reader returns empty (or
 * false) for anything malformed instead of throwing, so a hostile body never reaches the reward.
 *
 * <ul>
 * <li>Serveur-Privé OTP creation: {"otp":"..."}, or {"success":false,...} when the server token is
 * refused. A "data" object may wrap the fields.</li>
 * <li>Serveur-Privé OTP poll: {"voted":true,"voted_at":"2024-01-01T00:00:00Z"} (also epoch
 * seconds); anything else means "not confirmed yet".</li>
 * <li>Top.gg webhook: {"type":"upvote"|"test","user":"...","guild":"...","query":"?renrenix_token=..."}
 * where query may also be an object.</li>
 * <li>Relay: {"events":[{"id":"...","token":"...","confirmed_at":"..."}]}, at most 100 events.</li>
 * </ul>
 */
final class VotePayloadParser {
    private static final int MAXIMUM_RELAY_EVENTS = 100;
    private static final int MAXIMUM_EXTERNAL_ID_LENGTH = 1024;

    private VotePayloadParser() {}

    enum ServeurPriveOtpResponseState { VALID, REJECTED, INVALID }

    record ServeurPriveConfirmation(Instant confirmedAt) {}

    record TopGgConfirmation(String token, String externalEventId, Instant confirmedAt) {}

    record TopGgRelayBatch(List<TopGgRelayEvent> events) {}

    /** The id is always usable for an acknowledgement; token and time may not be. */
    record TopGgRelayEvent(String externalEventId, String token, Instant confirmedAt) {
        boolean valid() {
            return VoteTokenCodec.isSafeOpaqueToken(token) && confirmedAt != null;
        }
    }

    static Optional<String> serveurPriveGeneratedOtp(byte[] body) {
        JsonObject data = data(object(body));
        String otp = string(data, "otp");
        return VoteTokenCodec.isSafeOpaqueToken(otp) ? Optional.of(otp) : Optional.empty();
    }

    static ServeurPriveOtpResponseState serveurPriveOtpResponseState(byte[] body) {
        JsonObject root = object(body);
        if (root == null) return ServeurPriveOtpResponseState.INVALID;
        JsonElement success = root.get("success");
        if (success != null && success.isJsonPrimitive() && success.getAsJsonPrimitive().isBoolean()
                && !success.getAsBoolean()) {
            return ServeurPriveOtpResponseState.REJECTED;
        }
        return serveurPriveGeneratedOtp(body).isPresent()
                ? ServeurPriveOtpResponseState.VALID : ServeurPriveOtpResponseState.INVALID;
    }

    /** A vote without a readable time is dated now. */
    static Optional<ServeurPriveConfirmation> serveurPriveConfirmation(byte[] body) {
        JsonObject data = data(object(body));
        JsonElement voted = data == null ? null : data.get("voted");
        if (voted == null || !voted.isJsonPrimitive() || !voted.getAsJsonPrimitive().isBoolean() || !voted.getAsBoolean()) {
            return Optional.empty();
        }
        Instant at = instant(data.get("voted_at"));
        return Optional.of(new ServeurPriveConfirmation(at == null ? Instant.now() : at));
    }

    static boolean validTopGgWebhookTest(byte[] body) {
        return "test".equals(string(object(body), "type"));
    }

    /**
     * The event id joins the voted entity, the user and the token, so a retried delivery of the
     * same vote maps to the same event.
     */
    static Optional<TopGgConfirmation> topGgConfirmation(byte[] body) {
        JsonObject root = object(body);
        if (!"upvote".equals(string(root, "type"))) return Optional.empty();
        String user = string(root, "user");
        String target = string(root, "guild") != null ? string(root, "guild") : string(root, "bot");
        String token = queryToken(root.get("query"));
        if (user == null || user.isBlank() || target == null || !VoteTokenCodec.isSafeOpaqueToken(token)) {
            return Optional.empty();
        }
        String externalId = target + ":" + user + ":" + token;
        if (!usableId(externalId)) return Optional.empty();
        return Optional.of(new TopGgConfirmation(token, externalId, Instant.now()));
    }

    /**
     * Events whose id cannot be acknowledged are left out; the others are kept even when invalid,
     * so they can be acknowledged and discarded.
     */
    static Optional<TopGgRelayBatch> topGgRelayEvents(byte[] body) {
        JsonObject root = object(body);
        JsonElement events = root == null ? null : root.get("events");
        if (events == null || !events.isJsonArray()) return Optional.empty();
        JsonArray array = events.getAsJsonArray();
        List<TopGgRelayEvent> parsed = new ArrayList<>();
        for (JsonElement element : array) {
            if (parsed.size() >= MAXIMUM_RELAY_EVENTS) break;
            if (!element.isJsonObject()) continue;
            JsonObject event = element.getAsJsonObject();
            String id = string(event, "id");
            if (!usableId(id)) continue;
            parsed.add(new TopGgRelayEvent(id, string(event, "token"), instant(event.get("confirmed_at"))));
        }
        return Optional.of(new TopGgRelayBatch(List.copyOf(parsed)));
    }

    private static String queryToken(JsonElement query) {
        if (query == null || query.isJsonNull()) return null;
        if (query.isJsonObject()) return string(query.getAsJsonObject(), VoteUrlFactory.RENRENIX_TOKEN_QUERY);
        if (!query.isJsonPrimitive() || !query.getAsJsonPrimitive().isString()) return null;
        String raw = query.getAsString();
        if (raw.startsWith("?")) raw = raw.substring(1);
        for (String pair : raw.split("&")) {
            int separator = pair.indexOf('=');
            if (separator <= 0) continue;
            try {
                String key = URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8);
                if (VoteUrlFactory.RENRENIX_TOKEN_QUERY.equals(key)) {
                    return URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8);
                }
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    private static boolean usableId(String id) {
        return id != null && !id.isBlank() && id.length() <= MAXIMUM_EXTERNAL_ID_LENGTH
                && id.chars().noneMatch(Character::isISOControl);
    }

    /** ISO-8601 text or epoch seconds; anything else is null. */
    private static Instant instant(JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) return null;
        try {
            if (value.getAsJsonPrimitive().isNumber()) return Instant.ofEpochSecond(value.getAsLong());
            return value.getAsJsonPrimitive().isString() ? Instant.parse(value.getAsString()) : null;
        } catch (DateTimeException | NumberFormatException | ArithmeticException exception) {
            return null;
        }
    }

    private static JsonObject data(JsonObject root) {
        if (root == null) return null;
        JsonElement data = root.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : root;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static JsonObject object(byte[] body) {
        if (body == null || body.length == 0) return null;
        try {
            JsonElement root = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return root.isJsonObject() ? root.getAsJsonObject() : null;
        } catch (RuntimeException | StackOverflowError exception) {
            return null;
        }
    }
}

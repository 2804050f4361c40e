/*
 * Saves a boat transaction before a traveler may depart, then confirms the write by reading the
 * file back. prepare sets the traveler's prepared flag, saves all the data through SafeJsonStorage
 * and parses the saved file. It then looks for a transaction with the same id whose travelers
 * include one equal to this traveler's current JSON. Any failure resets the flag and throws
 * IllegalStateException.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.renrenix.rp.utils.SafeJsonStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.StreamSupport;

final class BoatTravelerPersistence {
    private BoatTravelerPersistence() {
    }

    static void prepare(Path file, Gson gson, BoatManager.BoatData data,
            BoatManager.Traveler traveler) {
        // The traveler is marked prepared before saving, then the file is read back to check
        // that this exact traveler was written; on any failure the flag is reset.
        traveler.prepared = true;
        try {
            // The traveler must already be in the current transaction's list, or nothing is saved.
            if (data.transaction == null || !data.transaction.travelers.contains(traveler)) {
                throw new IOException("Traveler does not belong to this transaction");
            }
            if (!SafeJsonStorage.save(file, gson, data, "boats.json")) {
                throw new IOException("Travel restoration state could not be saved");
            }
            try (BufferedReader reader = Files.newBufferedReader(file)) {
                JsonObject transaction = JsonParser.parseReader(reader).getAsJsonObject()
                        .getAsJsonObject("transaction");
                JsonElement expected = JsonParser.parseString(gson.toJson(traveler));
                // Parsed JSON trees are compared, so pretty-printing whitespace does not matter. A
                // missing id or travelers entry throws a runtime exception, which is handled below
                // like any other failure.
                boolean persisted = transaction != null
                        && data.transaction.id.equals(transaction.get("id").getAsString())
                        && StreamSupport.stream(
                                transaction.getAsJsonArray("travelers").spliterator(), false)
                        .anyMatch(expected::equals);
                if (!persisted) {
                    throw new IOException("Exact traveler restoration state was not found on disk");
                }
            }
        } catch (IOException | RuntimeException failure) {
            // Resetting the flag keeps a traveler whose state was not confirmed on disk from
            // staying marked prepared.
            traveler.prepared = false;
            throw new IllegalStateException(
                    "Refusing travel without durable player restoration state", failure);
        }
    }
}

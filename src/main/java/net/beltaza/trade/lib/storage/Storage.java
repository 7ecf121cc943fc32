/*
 * Where a plugin keeps its records: namespaces of records, each record an id with string fields.
 * Writes may stay in memory until flush; close ends the use of the storage.
 */
package net.beltaza.trade.lib.storage;

import java.util.Map;

/** Records by namespace and id. */
public interface Storage {

    /** Every record of a namespace: id to field to value. */
    Map<String, Map<String, String>> readAll(String namespace);

    void write(String namespace, String id, Map<String, String> values);

    /** Puts what was written onto disk; throws when that fails. */
    void flush();

    void close();
}

package dev.mividex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {
    @TempDir
    Path folder;

    private void exchange(String name, Supplier<Remote> provider) {
        try (Remote first = provider.get(); Remote second = provider.get();
             Database a = MiviDex.open(folder.resolve(name + "-a.db").toString(), OpenOptions.builder().remote(first).build());
             Database b = MiviDex.open(folder.resolve(name + "-b.db").toString(), OpenOptions.builder().remote(second).build())) {
            a.execute("CREATE TABLE t(v TEXT)");
            a.execute("INSERT INTO t VALUES (?)", Bindings.positional(name));
            assertInstanceOf(SyncResult.Pushed.class, a.sync());
            assertInstanceOf(SyncResult.Pulled.class, b.sync());
            assertEquals(List.of(List.of(name)), b.query("SELECT v FROM t"));
        }
    }

    @Test
    void eachProviderSyncsThroughTheStorageLibrary() {
        String endpoint = "file://" + folder.resolve("cloud");
        exchange("s3", () -> Storage.fromS3(S3Options.builder("bucket", "team/db").endpoint(endpoint).build()));
        exchange("gcs", () -> Storage.fromGcs(GcsOptions.builder("bucket", "other").endpoint(endpoint).build()));
        exchange("azure", () -> Storage.fromAzure(AzureOptions.builder("account", "box", "db").endpoint(endpoint).build()));
        assertTrue(Files.isDirectory(folder.resolve("cloud/bucket/team/db/objects/revisions")));
        assertTrue(Files.isDirectory(folder.resolve("cloud/account/box/db/cells")));
    }

    @Test
    void documentsEscapeTextAndCarryOnlyTheFieldsSet() {
        assertEquals("{\"provider\":\"s3\",\"bucket\":\"b\\\"q\\\\\",\"namespace\":\"n\\n\\u0001\","
                + "\"force_path_style\":false,\"credentials\":{\"mode\":\"ambient\"}}",
            Storage.document(S3Options.builder("b\"q\\", "n\n\u0001").build()));
        assertEquals("{\"provider\":\"s3\",\"bucket\":\"b\",\"namespace\":\"n\",\"force_path_style\":true,"
                + "\"region\":\"r\",\"endpoint\":\"e\",\"credentials\":{\"mode\":\"explicit\","
                + "\"access_key_id\":\"k\",\"secret_access_key\":\"s\",\"session_token\":\"t\"}}",
            Storage.document(S3Options.builder("b", "n").region("r").endpoint("e").forcePathStyle(true)
                .credentials("k", "s", "t").build()));
        assertEquals("{\"provider\":\"gcs\",\"bucket\":\"b\",\"namespace\":\"n\",\"credentials\":"
                + "{\"mode\":\"explicit\",\"service_account\":\"/a.json\"}}",
            Storage.document(GcsOptions.builder("b", "n").endpoint("").serviceAccount("/a.json").build()));
        assertEquals("{\"provider\":\"azure\",\"account\":\"a\",\"container\":\"c\",\"namespace\":\"n\","
                + "\"endpoint_url\":\"e\",\"credentials\":{\"mode\":\"ambient\"}}",
            Storage.document(AzureOptions.builder("a", "c", "n").endpoint("e").accountKey("").build()));
        assertEquals("invalid_argument", assertThrows(MiviDexException.class,
            () -> S3Options.builder("b", "n").credentials("k", null).build()).code());
    }

    @Test
    void providerLibraryFailuresAreReportedByName() {
        MiviDexException unknown = assertThrows(MiviDexException.class,
            () -> Storage.fromProvider("ftp", "{}", RemoteOptions.DEFAULTS));
        assertEquals("storage_library_unavailable", unknown.code());
        assertEquals(ErrorCategory.PERMANENT, unknown.category());

        String core = new File(Native.packagedStorageLibrary()).getParent() + "/libmividex.so";
        assertEquals(-1L, Native.storageCreate(core, "mividex_storage_s3_create_v1", Native.utf8("{}")));
        assertEquals("storage_library_unavailable", assertThrows(MiviDexException.class,
            () -> Native.storageCreate(folder.resolve("absent.so").toString(), "x", Native.utf8("{}"))).code());

        MiviDexException remote = assertThrows(MiviDexException.class,
            () -> Storage.fromS3(S3Options.builder("bucket", "ns").endpoint("https://s3.example").build()));
        assertTrue(remote.getMessage().contains("file:"), remote.getMessage());
    }
}

/*
 * Runs the library end to end: two local databases in a temporary folder share one
 * directory-backed remote. The first creates a table, fills it through positional bindings and
 * prints it, then a sync on each moves the rows across, and the second prints the same rows. The
 * first must sync before the second so there is a revision to pull.
 */
import dev.mividex.Bindings;
import dev.mividex.Database;
import dev.mividex.MiviDex;
import dev.mividex.OpenOptions;
import dev.mividex.Remote;
import dev.mividex.Row;
import dev.mividex.SyncResult;
import java.nio.file.Files;
import java.nio.file.Path;

/** Opens a database, writes rows with bindings, reads them back, and syncs them to a second one. */
public class Example {
    public static void main(String[] args) throws Exception {
        Path folder = Files.createTempDirectory("mividex-example");
        // Resources close in reverse order, so both databases are closed before the remote they
        // are bound to.
        try (Remote remote = Remote.fromDirectory(folder.resolve("remote").toString());
             Database first = MiviDex.open(folder.resolve("first.db").toString(),
                 OpenOptions.builder().remote(remote).build());
             Database second = MiviDex.open(folder.resolve("second.db").toString(),
                 OpenOptions.builder().remote(remote).build())) {
            first.execute("CREATE TABLE fruit(id INTEGER PRIMARY KEY, name TEXT, price REAL)");
            first.execute("INSERT INTO fruit(name, price) VALUES (?, ?)", Bindings.positional("apple", 1.25));
            first.execute("INSERT INTO fruit(name, price) VALUES (?, ?)", Bindings.positional("pear", 2.5));
            for (Row row : first.query("SELECT id, name, price FROM fruit ORDER BY id")) {
                System.out.println("first:  " + row.get("id") + " " + row.get("name") + " " + row.get("price"));
            }
            // The casts below expect a push, then a pull; any other result kind, such as Conflict
            // or Failed, raises ClassCastException.
            SyncResult pushed = first.sync();
            SyncResult pulled = second.sync();
            System.out.println("first pushed " + ((SyncResult.Pushed) pushed).revision());
            System.out.println("second pulled " + ((SyncResult.Pulled) pulled).revision());
            for (Row row : second.query("SELECT id, name, price FROM fruit ORDER BY id")) {
                System.out.println("second: " + row.get("id") + " " + row.get("name") + " " + row.get("price"));
            }
        }
    }
}

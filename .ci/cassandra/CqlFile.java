/*
 * Runs CQL script files against one Cassandra node: the arguments are host, port and then the
 * files, applied in the given order over a single session, with a line printed after each file.
 */
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 在Cassandra上执行CQL文件(以";"分隔的语句, "--"开头的行为注释), 由cassandra.sh以单文件程序运行:
 * java -cp &lt;cassandra-all类路径&gt; CqlFile.java host port file...
 */
public class CqlFile {

    public static void main(String[] args) throws Exception {
        try (Cluster cluster = Cluster.builder().addContactPoint(args[0]).withPort(Integer.parseInt(args[1])).build();
                Session session = cluster.connect()) {
            for (int i = 2; i < args.length; i++) {
                String text = new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8);
                // (?m) blanks every line whose first non-blank text is --; the rest is cut at each
                // ; and blank pieces are skipped.
                for (String cql : text.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                    if (!cql.trim().isEmpty()) {
                        session.execute(cql);
                    }
                }
                System.out.println("applied " + args[i]);
            }
        }
    }
}

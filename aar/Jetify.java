// Build step of the aar module: rewrites the android.support references in the given jars to
// androidx with jetifier (SmartRefreshLayout 2.1.0 still names the support library).
// Run as a source file: java -cp <jetifier> Jetify.java <jar>...
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        // Each mapping reads the renamed .orig copy and writes the result back to the jar's own
        // path.
        Set<FileMapping> jars = new HashSet<>();
        for (String jar : args) {
            File in = new File(jar);
            // The jar is moved aside so the rewritten output can take its path; a failed rename
            // stops the run before anything is transformed.
            if (!in.renameTo(new File(jar + ".orig"))) throw new IllegalStateException(jar);
            jars.add(new FileMapping(new File(jar + ".orig"), in));
        }
        processor.transform2(jars, true, false);
    }
}

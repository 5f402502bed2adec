import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * java Jetify.java OUTDIR LIST...: each LIST file holds :-separated AAR paths; every AAR is copied to OUTDIR/its-path,
 * its android.support references rewritten to androidx (what Gradle's android.enableJetifier=true does).
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Set<FileMapping> files = new LinkedHashSet<>();
        for (int i = 1; i < args.length; i++) {
            for (String f : Files.readString(Path.of(args[i])).trim().split(File.pathSeparator)) {
                if (f.isEmpty()) continue;
                File to = new File(args[0], f);
                to.getParentFile().mkdirs();
                files.add(new FileMapping(new File(f), to));
            }
        }
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null).transform2(files, true, false);
    }
}

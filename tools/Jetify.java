// Build step: rewrites an android.support library (Caldroid) to androidx with the served jetifier-processor.
// Usage: java -cp <jetifier jars> tools/Jetify.java <in.aar> <out.aar>
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Set;

class Jetify {
    public static void main(String[] args) {
        File in = new File(args[0]), out = new File(args[1]);
        if (out.isFile() && out.lastModified() >= in.lastModified()) return;
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        processor.transform2(Set.of(new FileMapping(in, out)), false, false);
    }
}

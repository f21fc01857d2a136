// Stand-in for an annotation of jvmdowngrader (xyz.wagyourtail.jvmdg), which no registry serves: metadata only, nothing reads it.
package xyz.wagyourtail.jvmdg.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface JEP {
    int value();
}

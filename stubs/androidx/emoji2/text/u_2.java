// Stand-in for a shrinker's merge in androidx.emoji2's package of Tink's PrimitiveSet and androidx.core's InputContentInfoCompat base, only what TaggedHolder calls.
package androidx.emoji2.text;

import android.content.ClipDescription;
import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class u_2 {
    /** Primitive set: entry lists by output prefix. Content info: the content URI. */
    public Object a;
    /** Primitive set: the primary entry. Content info: the description. */
    public Object b;
    /** Primitive set: the primitive class. Content info: the link URI. */
    public Object c;

    public u_2(Class primitiveClass) {
        a = new ConcurrentHashMap<>();
        c = primitiveClass;
    }

    public u_2(Uri contentUri, ClipDescription description, Uri linkUri) {
        a = contentUri;
        b = description;
        c = linkUri;
    }

    /** getPrimitive(identifier): the entries stored under that prefix, or none. */
    public List n(byte[] identifier) {
        List entries = (List) ((ConcurrentHashMap) a).get(new b1.h(identifier));
        return entries != null ? entries : Collections.emptyList();
    }
}

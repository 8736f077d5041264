/*
 * Gathers annotations and, selectively, their meta-annotations into a c30 value, threading the
 * value returned by each a call through the loops. The introspector's l0 decides for each
 * annotation whether its meta-annotations are walked; Target and Retention meta-annotations are
 * skipped in both meta walks. The add methods extend a given value while collectAnnotations starts
 * from c30.e(); addNonInheritedAnnotations and addMetaAnnotations add an annotation only when f
 * returns false for it.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

public class tm0
{
    public final static AnnotationNode[] EMPTY_ELEMENTS = new AnnotationNode[0];
    public final static Annotation[] EMPTY_ANNOTATIONS = new Annotation[0];

    public final d30 introspector;

    public  tm0(d30 intr) {
        introspector = intr;
    }

    public static AnnotationNode[] newElements(int length) {
        // Length 0 returns the shared empty array; any other length gets a new array with a fresh
        // AnnotationNode in each slot.
        if (length == 0) {
            return EMPTY_ELEMENTS;
        }
        AnnotationNode[] nar = new AnnotationNode[length];
        for (int i = 0; i < length; i++) {
            nar[i] = newElement();
        }
        return nar;
    }

    public static AnnotationNode newElement() {
        return new AnnotationNode();
    }

    public static final boolean isTargetOrRetention(Annotation ann) {
        return (ann instanceof Target) || (ann instanceof Retention);
    }

    public final c30 addAnnotations(c30 result,
                                               Annotation[] anns) {
        for (Annotation ann : anns) {
            // Each top-level annotation is added with no f check, then walked for meta-annotations
            // if l0 accepts it.
            result = result.a(ann);
            if (introspector.l0(ann)) {
                result = addMetaAnnotationsRecursive(result, ann);
            }
        }
        return result;
    }

    public final c30 collectAnnotations(Annotation[] anns) {
        c30 result = c30.e();
        for (Annotation ann : anns) {
            result = result.a(ann);
            if (introspector.l0(ann)) {
                result = addMetaAnnotationsRecursive(result, ann);
            }
        }
        return result;
    }

    public final c30 addNonInheritedAnnotations(c30 result,
                                                           Annotation[] anns) {
        for (Annotation ann : anns) {
            if (!result.f(ann)) {
                result = result.a(ann);
                    if (introspector.l0(ann)) {
                    result = addMetaAnnotations(result, ann);
                }
            }
        }
        return result;
    }

    public final c30 addMetaAnnotations(
            c30 result, Annotation ann) {
        for (Annotation a : AnnotationUtils.metaAnnotationsOf(ann.annotationType())) {
            if (isTargetOrRetention(a)) {
                continue;
            }
            if (!result.f(a)) {
                result = result.a(a);
                if (introspector.l0(a)) {
                    result = addMetaAnnotationsRecursive(result, a);
                }
            }
        }
        return result;
    }

    public final c30 addMetaAnnotationsRecursive(
            c30 result, Annotation ann) {
        for (Annotation a : AnnotationUtils.metaAnnotationsOf(ann.annotationType())) {
            if (isTargetOrRetention(a)) {
                continue;
            }
            // Annotations accepted by l0 are added and recursed into only when f returns false for
            // them; others are added directly with no f check.
            if (introspector.l0(a)) {
                if (!result.f(a)) {
                    result = addMetaAnnotationsRecursive(result.a(a), a);
                }
            } else {
                result = result.a(a);
            }
        }
        return result;
    }
}

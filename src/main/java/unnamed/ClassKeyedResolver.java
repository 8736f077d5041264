package unnamed;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Resolver implementation that bases resolution on Class alone;
 * ignores any and all additional context information.
 * Note that no attempts are made to look up super-classes of
 * given types, to inspect possible interfaces: so while this
 * base-level resolver is very efficient (one HashMap lookup)
 * it is also limited in its usage.
 */
public class ClassKeyedResolver extends InfoResolver.ResolverBase implements Serializable {
  public HashMap<ClassKey, BeanPropertyInfo> mappings = new HashMap<>();

  @Override
  public BeanPropertyInfo resolve(ReaderConfig config, TypeContext ctxt, BeanPropertyInfo currInfo) {
    // Only the exact raw class is looked up. On a miss the incoming info is returned unchanged.
    BeanPropertyInfo info = mappings.get(new ClassKey(ctxt.getRawClass()));
    return (info != null) ? info : currInfo;
  }

  /**
   * A later registration for the same class replaces the earlier one. Returns this so calls can be
   * chained.
   */
  public ClassKeyedResolver register(Class<?> cls, BeanPropertyInfo info) {
    mappings.put(new ClassKey(cls), info);
    return this;
  }
}

/*
 * Immutable configuration layered on n52 that adds a feature bit mask, a null-handling value,
 * injectables and two index/value pairs handed to a parser. Changes produce new instances through
 * the copy constructors, and G returns this when the mixins are the current ones. Feature checks
 * test bits of featureFlags. createSerializer and the resolve methods look up collaborators
 * through inherited accessors.
 */
package unnamed;

import java.util.Collection;

public final class ReaderConfig
    extends n52<zw0, ReaderConfig>
{
    /**
     * Bit mask of the enabled {@link zw0} features.
     */
    public final int featureFlags;
    
    public ReaderConfig(ga0 base, lh3 baseType,
            tc3 msi, p53 mixins, pn0 rootNames)
    {
        super(base, baseType, msi, mixins, rootNames);
        featureFlags = m52.c(zw0.class);
        nullHandling = xt1.d;
        this.injectables = null;

        // Zero values mean writeIndexes passes nothing on for either pair.
        firstIndex = 0;
        firstValue = 0;
        secondIndex = 0;
        secondValue = 0;
    }

    public ReaderConfig(ReaderConfig src,
            int mapperFeatures, int features, int firstIndex, int firstValue,
            int secondIndex, int secondValue)
    {
        // mapperFeatures goes to the superclass, while features becomes this class's bit mask.
        super(src, mapperFeatures);
        featureFlags = features;
        nullHandling = src.nullHandling;
        injectables = src.injectables;

        this.firstIndex = firstIndex;
        this.firstValue = firstValue;
        this.secondIndex = secondIndex;
        this.secondValue = secondValue;
    }

    public ReaderConfig(ReaderConfig src, ga0 mixins) {
        super(src, mixins);
        featureFlags = src.featureFlags;
        nullHandling = src.nullHandling;
        injectables = src.injectables;
        firstIndex = src.firstIndex;
        firstValue = src.firstValue;
        secondIndex = src.secondIndex;
        secondValue = src.secondValue;
    }
    
    public gt3 createSerializer(vr1 vr) throws st1
    {
        o20 classInfo = A(vr.p()).t();

        qt3 modifier = g().Y(this, classInfo, vr);
        final Collection<ye2> jvi;

        // The modifier from g().Y is preferred, together with the collection from S().c. Otherwise
        // s(vr) is tried with no collection, and null is returned if neither yields a modifier.
        if (modifier == null) {
            // fall back to the default lookup
            modifier = s(vr);
            jvi = null;
            if (modifier == null) {
                return null;
            }
        } else {
            jvi = S().c(this, classInfo);
        }
        return modifier.a(this, vr, jvi);
     }

    @Override
    public final ReaderConfig G(ga0 curMixins) {
        // Reference comparison with b_3 avoids building a copy when the mixins are unchanged.
        return (b_3 == curMixins) ? this : new ReaderConfig(this, curMixins);
    }
    
    @Override
    public final ReaderConfig H(int index) {
        // The int fills the superclass's mapperFeatures slot, while the feature mask and both
        // index/value pairs are carried over unchanged.
        return new ReaderConfig(this, index,
                featureFlags,
                firstIndex, firstValue, secondIndex, secondValue);
    }
    
    public void writeIndexes(eu1 parser) {
        // A zero value counts as unset and is skipped, so a pair whose value is 0 is never
        // written. The first pair goes to W0 and the second to V0.
        if (firstValue!=0)
            parser.W0(firstIndex,firstValue);
         if (secondValue!=0)
             parser.V0(secondIndex,secondValue);        
    }
    
    public final int getFeatureFlags() {
        return featureFlags;
    }
    
    public boolean isUnwrapRoot() {
        uv2 rootName = this.g;
        // A configured root name decides on its own: unwrap unless rootName.h() is true. Only
        // without one does the UNWRAP_ROOT_VALUE feature apply.
        if (rootName != null) {
            return !rootName.h();
        } else {
            return isEnabled(zw0.UNWRAP_ROOT_VALUE);
        }
    }

    public final xt1 getNullHandling() { return nullHandling; }

    public final xt1 nullHandling;

    public final ey1<ax0> injectables;

    // index/value pairs handed to the parser by writeIndexes
    public final int firstIndex;
    public final int firstValue;
    public final int secondIndex;
    public final int secondValue;

    public ey1<ax0> getInjectables() { return injectables; }
    
    public <T extends qc0> T resolveFirst(vr1 vr) {
        // Unchecked cast to the caller's T, so a mismatched type only fails where the caller uses
        // the result.
        return (T) i().c(this, vr, this);
    }

        public <T extends qc0> T resolveSecond(vr1 vr) {
            return (T) i().d(this, vr, this);
        }

    public <T extends qc0> T resolveThird(vr1 vr) {
        return (T) i().b(this, vr, this);
    }

    public final boolean isEnabled(zw0 f) {
        // Bit test against the feature's mask: featureFlags 0b0110 with mask 0b0100 gives true,
        // and with mask 0b0001 gives false.
        return (featureFlags & f.b()) != 0;
    }


}

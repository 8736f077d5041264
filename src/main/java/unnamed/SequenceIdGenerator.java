package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An {@link IntTransform} backed by a shared counter: every call increments the
 * counter and returns a mixed form of the new value, ignoring its argument.
 */
public final class SequenceIdGenerator  implements IntTransform
{
   /**
    * Shared instance. Every caller advances the same counter.
    */
   public static final SequenceIdGenerator DEFAULT = new SequenceIdGenerator();
   
   public final AtomicLong counter;

   public SequenceIdGenerator()
   {
      this(TimeSource.nextSeed());
   }

   public SequenceIdGenerator(final long seed)
   {
      this.counter = new AtomicLong(seed);
   }

   @Override
   public IntTransform clone()
   {
      // Returns this, so a "clone" shares the counter with the original.
      return this;
   }

   @Override
   public int mapIndex(final int index)
   {
      
      // incrementAndGet gives concurrent callers distinct values. The first call mixes seed + 1,
      // and index is ignored.
      final long counterValue = counter.incrementAndGet();
      return (int) HashMix.mixLong(counterValue);
   }
}

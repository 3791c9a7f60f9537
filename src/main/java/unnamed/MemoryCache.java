/*
 * Keeps a storage backend within a byte budget taken from free heap memory, growing or shrinking
 * that budget as memory allows.
 */
package unnamed;

public final class MemoryCache extends StorageBackend
{

  public MemoryCache( Resources resources, long budget)
  {
    // A negative budget means using 80% of the free heap after a collection.
    super( resources, (budget < 0L) ? freeMemoryBudget() : budget);

  }

  private static long freeMemoryBudget()
  {
    Runtime runtime = Runtime.getRuntime();
    runtime.gc();
    return (80L * runtime.freeMemory()) / 100L;
  }

  public final long computeQuota( long maxSize, int minFree, boolean force)
  {
    // Forced: 80% of the bytes in use plus the smaller of minFree and free memory.
    if (force)
    {
      long freeMemory = Runtime.getRuntime().freeMemory();
      long total = usedBytes + Math.min(minFree, freeMemory) - 1L;
      return (80L * total) / 100L;
    }
    long now = System.currentTimeMillis();
    // Checks at most once every 10 s. With maxSize 1000, 400 bytes used and 1700 free, 2100 > 2000
    // raises the limit to 1500.
    if ( now >= lastAdjustTime )
    {
      Runtime runtime = Runtime.getRuntime();
      long available = this.usedBytes;
      runtime.gc();
      if (runtime.freeMemory() + available > 2L * maxSize)
      {
        maxSize = (3L * maxSize) / 2L;
      }
      lastAdjustTime = now + 10000L;
      return maxSize;
    }
    return maxSize;
  }

  /**
   * An OutOfMemoryError while halving is ignored.
   */
  public final void shrinkToHalf()
  {
    try
    {
      setQuota(usedBytes / 2L);
    } catch (OutOfMemoryError
            e)
    {
    }
  }

  private long lastAdjustTime = 0L;
}

/*
 * Base EntryHandler that matches every request and handles it by doing nothing.
 */
package unnamed;

public abstract  class DefaultRequestFilter implements EntryHandler{
    @Override
    public boolean matches(Entry request, EntryContext actualHost) {return  true;}
    @Override
    public void handle( Entry request, EntryContext actualHost )throws BaseException { }
}

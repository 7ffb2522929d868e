package org.selvarix.util.joe.jsync;

/**
 * <CODE>Queue</CODE> that keeps track of the number of
 * objects it contains.
 */
public class Wheel extends Queue 
{
    protected int size = 0; // size variable
    

    /**
     * Get the first object off the queue, if there are no objects
     * on the Queue, it will block until there are.
     * @see org.selvarix.util.joe.jsync.Queue#get()
     */
    public synchronized Object get() 
    {
	Object o = super.get();
	size--; // decrement size
	return o;
    }

    /**
     * @see org.selvarix.util.joe.jsync.Queue#get(long)
     */
    public synchronized Object get(long timeout) 
    {
	Object o = super.get(timeout);
	if (o != null)
	    size--; // decrement size
	return o;
    }

    /**
     * @see org.selvarix.util.joe.jsync.Queue#peek()
     */
    public synchronized Object peek() 
    {
	return (first == null) ?
	    null :  // null queue
	    first.obj; // first exists
    }

    /**
     * @see org.selvarix.util.joe.jsync.Queue#put(java.lang.Object)
     */
    public synchronized void put(Object obj) 
    {
        super.put(obj);
	size++; // increment size
    }

    /**
     * returns int containing number of objects on the Queue.
     * @return size
     */
    public synchronized int size() 
    {
        return size;
    }
}

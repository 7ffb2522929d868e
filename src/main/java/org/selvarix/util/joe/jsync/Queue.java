package org.selvarix.util.joe.jsync;

/**
 * First in, first out queue of objects. <CODE>get</CODE> blocks
 * until an object is put on the queue.
 */
public class Queue 
{
    /**
     * One link of the queue.
     */
    protected static class Node 
    {
	public Object obj;
	public Node next;

	Node(Object obj) 
	{
	    this.obj = obj;
	}
    }

    protected Node first = null; // head, taken by get
    protected Node last = null;  // tail, appended by put

    /**
     * Get the first object off the queue, if there are no objects
     * on the Queue, it will block until there are.
     */
    public synchronized Object get() 
    {
	while (first == null) {
	    try {
		wait();
	    } catch (InterruptedException e) {
		return null;
	    }
	}
	return take();
    }

    /**
     * Get the first object off the queue, waiting at most timeout
     * milliseconds for one; returns null if none came.
     */
    public synchronized Object get(long timeout) 
    {
	long end = System.currentTimeMillis() + timeout;
	long left = timeout;
	while (first == null && left > 0) {
	    try {
		wait(left);
	    } catch (InterruptedException e) {
		return null;
	    }
	    left = end - System.currentTimeMillis();
	}
	return (first == null) ? null : take();
    }

    /**
     * returns the first object without taking it off the queue.
     */
    public synchronized Object peek() 
    {
	return (first == null) ? null : first.obj;
    }

    /**
     * Put an object on the end of the queue.
     */
    public synchronized void put(Object obj) 
    {
	Node n = new Node(obj);
	if (last == null)
	    first = n;
	else
	    last.next = n;
	last = n;
	notifyAll();
    }

    private Object take() 
    {
	Node n = first;
	first = n.next;
	if (first == null)
	    last = null;
	return n.obj;
    }
}

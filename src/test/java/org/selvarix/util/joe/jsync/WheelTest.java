package org.selvarix.util.joe.jsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WheelTest
{
	@Test
	public void keepsOrderAndCount()
	{
		Wheel w = new Wheel();
		w.put("a");
		w.put("b");
		assertEquals(2, w.size());
		assertEquals("a", w.peek());
		assertEquals("a", w.get());
		assertEquals("b", w.get(10));
		assertEquals(0, w.size());
		assertNull(w.peek());
	}

	@Test
	public void timedGetOnEmptyWheelKeepsCount()
	{
		Wheel w = new Wheel();
		assertNull(w.get(10));
		assertEquals(0, w.size());
	}

	@Test
	public void timedGetOnEmptyQueueReturnsNullAfterTimeout()
	{
		Queue q = new Queue();
		long start = System.currentTimeMillis();
		assertNull(q.get(100));
		assertTrue(System.currentTimeMillis() - start >= 90);
	}

	@Test
	public void getBlocksUntilPut() throws Exception
	{
		final Queue q = new Queue();
		Thread t = new Thread() {
			public void run() {
				try { Thread.sleep(100); } catch (InterruptedException e) { }
				q.put("x");
			}
		};
		t.start();
		assertEquals("x", q.get());
		t.join();
	}
}

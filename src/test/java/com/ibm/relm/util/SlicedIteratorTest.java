/*
 * Checks that SlicedIterator.forCollection splits a collection into consecutive slice iterators of
 * at most the given size. Elements left unread in one slice are skipped when the next slice is
 * taken, and a size of zero is rejected.
 */
package com.ibm.relm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class SlicedIteratorTest {

	@Test
	public void elementsComeInOrderInSlicesOfAtMostTheSizeAndUnreadOnesAreSkipped() {
		List<List<Integer>> slices = new ArrayList<List<Integer>>();
		// Five elements with size 2 give the slices [1, 2], [3, 4] and [5].
		for (Iterator<Iterator<Integer>> sliced = SlicedIterator.forCollection(Arrays.asList(1, 2, 3, 4, 5), 2); sliced.hasNext();) {
			List<Integer> slice = new ArrayList<Integer>();
			for (Iterator<Integer> elements = sliced.next(); elements.hasNext();) {
				slice.add(elements.next());
			}
			slices.add(slice);
		}
		assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Arrays.asList(5)), slices);

		SlicedIterator<Integer> partlyRead = SlicedIterator.forCollection(Arrays.asList(1, 2, 3), 2);
		// Only 1 is read from the first slice, yet the next slice starts at 3, so the unread 2 is
		// skipped.
		assertEquals(Integer.valueOf(1), partlyRead.next().next());
		Iterator<Integer> second = partlyRead.next();
		assertEquals(Integer.valueOf(3), second.next());
		assertFalse(second.hasNext());
		assertFalse(partlyRead.hasNext());
	}

	@Test
	public void aSliceEndsAtItsSizeAndTheSizeMustBePositive() {
		Iterator<Integer> slice = SlicedIterator.forCollection(Arrays.asList(1, 2, 3), 1).next();
		slice.next();
		assertFalse(slice.hasNext());
		try {
			// A slice throws NoSuchElementException past its size, even though the collection
			// still holds more elements.
			slice.next();
			fail("a slice gave more than its size");
		} catch (NoSuchElementException expected) {
		}
		try {
			SlicedIterator.forCollection(Arrays.asList(1), 0);
			fail("a slice size of 0 was accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}

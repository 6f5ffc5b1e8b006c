package secu.util;

/**
 * This class implements a open addressing hashtable, which maps keys
 * to values.  Any String can be used as a key, and its value can be
 * number.
 *	
 */
public class StringIntHashtable {
    private HashEntry[] table;
    private int count;
    private int threshold;
    private float loadFactor;

    private class HashEntry {
	String key;
	int value;
    }

    /**
     * Constructs a new, empty hashtable with the specified initial 
     * capacity and the specified load factor.
     *
     * @param      initialCapacity   the initial capacity of the hashtable.
     * @param      loadFactor        a number between 0.0 and 1.0.
     * @exception  IllegalArgumentException  if the initial capacity is less
     *               than zero, or if the load factor is less than or equal to zero.
     */
    public StringIntHashtable(int initialCapacity, float loadFactor) {
	if (initialCapacity < 0)
	    throw new IllegalArgumentException("Illegal Capacity: "+ initialCapacity);
	if (loadFactor <= 0 || Float.isNaN(loadFactor))
	    throw new IllegalArgumentException("Illegal Load: "+ loadFactor);

	// Raising 0 to 1 keeps the later "% table.length" from dividing by zero.
	if (initialCapacity == 0)
	    initialCapacity = 1;

	this.loadFactor = loadFactor;
	table = new HashEntry[initialCapacity];
	// For example, 11 * 0.75 = 8.25, which truncates to a threshold of 8.
	threshold = (int)(initialCapacity * loadFactor);
    }

    /**
     * Constructs a new, empty hashtable with the specified initial 
     * capacity and default load factor.
     *
     * @param      initialCapacity   the initial capacity of the hashtable.
     * @exception  IllegalArgumentException  if the initial capacity is less
     *               than zero.
     */
    public StringIntHashtable(int initialCapacity) {
	this(initialCapacity, 0.75f);
    }

    /**
     * Constructs a new, empty hashtable with a default capacity and load
     * factor.
     */
    public StringIntHashtable() {
	this(11, 0.75f);
    }

    /**
     * Returns the number of keys in this hashtable.
     *
     * @return  the number of keys in this hashtable.
     */
    public int size() {
		return count;
    }

    /**
     * Tests if this hashtable maps no keys to values.
     *
     * @return  <code>true</code> if this hashtable maps no keys to values;
     *          <code>false</code> otherwise.
     */
    public boolean isEmpty() {
		if (count == 0)
			return true;
		else 
			return false;
    }
    
    /** 
     * Returns an array of the keys in this hashtable.
     */
    public synchronized String[] keys() {
		// The array is sized by count, so count must equal the number of occupied slots. Keys come
		// out in slot order, not insertion order.
		String[] keys = new String[count];
		int j = 0;
		for (int i = 0; i < table.length; i++) {
			if (table[i] != null) {
				keys[j] = table[i].key;
				j++;
			}
		}
		return keys;
    }

    /**
     * Returns an array of the values in this hashtable.
     *
     * @return  an array of the values in this hashtable.
     * @see     secu.util.StringIntHashtable#keys()
     */
    public synchronized int[] elements() {
		int[] elems = new int[count];
		int j = 0;
		for (int i = 0; i < table.length; i++) {
			if (table[i] != null) {
				elems[j] = table[i].value;
				j++;
			}
		}
		return elems;
    }

    /**
	 * Tests if some key maps into the specified value in this hashtable.
	 * This operation is more expensive than the <code>containsKey</code>
	 * method.
	 * <p>Note that this method is identical in functionality to containsValue
	 */
    public synchronized boolean contains(int value) {
		for (int i = 0; i < table.length; i++) {
			if (table[i] != null && table[i].value == value)
				return true;
		}
		return false;
    }

    /**
     * Tests if some key maps into the specified value in this hashtable.
     *
     * @see     java.util.Hashtable#contains
     */
    public boolean containsValue(int value) {
		return contains(value);
    }

    /**
     * Tests if the specified object is a key in this hashtable.
     */
    public synchronized boolean containsKey(String key) {
		if (key == null )
			return false;
			
		int hash = key.hashCode();
		// Masking clears the sign bit so the index is never negative. Math.abs would stay negative
		// for Integer.MIN_VALUE.
		int index = (hash & 0x7FFFFFFF) % table.length;

		// Probing moves forward from the home slot and wraps as put does, and an empty slot ends the
		// search.
		boolean bWrapped = false;
		for (int i = index; i < table.length; i++) {
			if (table[i] == null)
				return false;
			if (key.equals(table[i].key))
				return true;
			if (i == table.length - 1 && !bWrapped) {
				i = 0;
				bWrapped = true;
			}
		}
		return false;
    }

    /**
     * Returns the value to which the specified key is mapped in this hashtable.
     *
     * @param   key   a key in the hashtable.
     * @return  the value to which the key is mapped in this hashtable;
     *          the minimum integer if the key is not mapped to any value in
     *          this hashtable.
     * @see     secu.util.StringIntHashtable#put(java.lang.String, int)
     */
    public synchronized int get(String key) {
	if (key == null)
	    return Integer.MIN_VALUE; 
	
	int hash = key.hashCode();
	int index = (hash & 0x7FFFFFFF) % table.length;
	boolean bWrapped = false;
	
	// An empty slot ends the probe with MIN_VALUE.
	for (int i = index; i < table.length; i++) {
	    if (table[i] != null) {
		if (key.equals(table[i].key))
		    return table[i].value;		    
	    } else
		return Integer.MIN_VALUE;
	    
	    if (i == table.length - 1 && !bWrapped) {
		i = 0;
		bWrapped = true;
	    }
	}

	return Integer.MIN_VALUE; 
    }

    /**
     * Rehashes the contents of the hashtable into a hashtable with a
     * larger capacity.  This method is called automatically when the
     * number of keys in the hashtable exceeds this hashtable's capacity
     * and load factor.
     */
    protected void rehash() {
		int oldCapacity = table.length;
		HashEntry[] oldMap = table;

		// Capacity grows as 2n + 1, for example 11 to 23, with the threshold becoming (int)(23 *
		// 0.75) = 17. Entries are placed again by their new home index.
		int newCapacity = oldCapacity * 2 + 1;
		HashEntry[] newMap = new HashEntry[newCapacity];		

		threshold = (int)(newCapacity * loadFactor);
		table = newMap;

		//copy key/values of old Hashtable into new Hashtable
		for (int i = 0; i < oldMap.length; i++) {
			if (oldMap[i] == null)
				continue;
			
			int hash = oldMap[i].key.hashCode();
			int index = (hash & 0x7FFFFFFF) % table.length;
			boolean bWrapped = false;
			for (int j = index; j < newCapacity; j++) {
				if (table[j] == null) {
					table[j] = oldMap[i];
					break;
				} 
				if (j == newCapacity - 1 && !bWrapped) {
					j = 0;
					bWrapped = true;
				}
			}
		}
    }

    /**
     * Maps the specified <code>key</code> to the specified 
     * <code>value</code> in this hashtable. A <code>null</code> key
     * is ignored. <p>
     *
     * The value can be retrieved by calling the <code>get</code> method 
     * with a key that is equal to the original key.
     *
     * @param      key     the hashtable key.
     * @param      value   the value.
     * @return     the previous value of the specified key in this hashtable, 
     *             or the new value if it did not have one.
     * @see     java.lang.Object#equals(java.lang.Object)
     * @see     secu.util.StringIntHashtable#get(java.lang.String)
     */
    public synchronized int put(String key, int value) {
	if (key == null)
	    return Integer.MIN_VALUE; 

	int hash = key.hashCode();	
	int index = (hash & 0x7FFFFFFF) % table.length;

	// The check runs before the key is looked up, so even an update of an existing key can trigger
	// growth. With the defaults, the put arriving at count 8 grows the table.
	if (count >= threshold) {
	    // Rehash the table if the threshold is exceeded
	    rehash();
	    index = (hash & 0x7FFFFFFF) % table.length;
	}

	//Save the key/value in Hashtable
	boolean bWrapped = false;
	for (int i = index; i < table.length; i++) {
	    if (table[i] == null) {
		table[i] = new HashEntry();
		table[i].key = key;
		table[i].value = value;		
		count++;

		// A fresh insert returns the new value, and an update returns the old one. When the two
		// are equal, the caller cannot tell which happened.
		return table[i].value;
	    } else {
		if (key.equals(table[i].key)) {
		    int oldValue = table[i].value;
		    table[i].value = value;
		    
		    return oldValue;
		}
	    }

	    if (i == table.length - 1 && !bWrapped) {
		i = 0;
		bWrapped = true;
	    }
	}

	return Integer.MIN_VALUE;
    }

    /**
     * Removes the key (and its corresponding value) from this 
     * hashtable.
     *
     * @param   key   the key that needs to be removed.
     * @return  the value to which the key had been mapped in this hashtable, 
     *          or minimum integer if the key did not have a mapping.
     */
    public synchronized int remove(String key) {
	if (key == null)
	    return Integer.MIN_VALUE; 

	int hash = key.hashCode();
	int index = (hash & 0x7FFFFFFF) % table.length;

	boolean bWrapped = false;
	for (int i = index; i < table.length; i++) {
	    if (table[i] == null)
		return Integer.MIN_VALUE;

	    if (key.equals(table[i].key)) {
		int oldValue = table[i].value;
		// The slot is emptied outright, with no marker left behind. The entries that follow it,
		// up to the next empty slot, are put again so that no probe stops at the gap. As in put,
		// slot 1 follows the last slot, and one round of the table is the most that is walked.
		table[i] = null;
		count--;
		for (int n = 1, j = i; n < table.length && table[j = j % (table.length - 1) + 1] != null; n++) {
		    HashEntry e = table[j];
		    table[j] = null;
		    count--;
		    put(e.key, e.value);
		}
		
		return oldValue;
	    }

	    if (i == table.length - 1 && !bWrapped) {
		i = 0;
		bWrapped = true;
	    }
	}
		
	return Integer.MIN_VALUE;
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    public synchronized void clear() {
		for (int i = 0; i < table.length; i++) {
			table[i] = null;
		}
		count = 0;
    }

    /**
     * Creates a shallow copy of this hashtable. The keys and values themselves 
     * are not cloned. This is a relatively expensive operation.
     *
     * @return  a clone of the hashtable.
     */
    public synchronized Object clone() {
		// Uses the same capacity and copies slot by slot, so every entry keeps its position and
		// lookups behave the same in the copy.
		StringIntHashtable t = new StringIntHashtable(table.length, loadFactor);
		for (int i = 0; i < table.length; i++) {
			if (table[i] == null)
				t.table[i] = null;
			else {
				t.table[i] = new HashEntry();
				t.table[i].key = table[i].key;
				t.table[i].value = table[i].value;
			}
		}
		t.count = count;

		return t;
    }

    /**
     * Returns a rendering of this hashtable as a <code>String</code> 
     * with the key-value pairs delimited by commas and surrounded by braces.
     *
     * @return  a string representation of this hashtable.
     */
    public synchronized String toString() {
		StringBuffer buf = new StringBuffer();
		int j = 0;

		buf.append('{');
		for (int i = 0; i < table.length; i++) {
			if (table[i] != null) {
				if (j > 0)
					buf.append(", ");

				buf.append(table[i].key);
				buf.append('=');
				buf.append(table[i].value);
				j++;
			}
		}
		buf.append('}');

		return buf.toString();
    }

    public synchronized boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof StringIntHashtable)) return false;

		StringIntHashtable t = (StringIntHashtable) o;
		
		// Equal sizes plus every local key mapping to the same value in t mean equality. A key
		// missing from t comes back as MIN_VALUE and fails the value check.
		if (t.size() != this.size()) return false;
		
		for (int i = 0; i < table.length; i++) {
			if (table[i] != null) {
				int otherValue = t.get(table[i].key);
				if (table[i].value != otherValue)
					return false;
			}
		}
		
		return true;
    }
}

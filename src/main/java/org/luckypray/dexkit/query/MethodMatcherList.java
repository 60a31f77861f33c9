/*
 * Holds MethodMatcher objects in an ArrayList. The Object-typed contains, indexOf, lastIndexOf and
 * remove return false or -1 for non-MethodMatcher arguments, and otherwise cast and delegate to
 * typed overloads that call ArrayList.
 */
package org.luckypray.dexkit.query;

import java.util.ArrayList;

import org.luckypray.dexkit.query.matchers.MethodMatcher;

public final class MethodMatcherList extends ArrayList<MethodMatcher> {


  @Override
  public final boolean contains(Object o) {
    if (!(o instanceof MethodMatcher)) return false;
    // The cast selects the MethodMatcher overload, so this does not call itself.
    return contains((MethodMatcher) o);
  }

  public boolean contains(MethodMatcher matcher) {
    return super.contains(matcher);
  }

  public int getSize() {
    return super.size();
  }
  @Override
  public final int indexOf(Object o) {
    if (!(o instanceof MethodMatcher)) return -1;
    return indexOf((MethodMatcher) o);
  }

  public int indexOf(MethodMatcher matcher) {
    return super.indexOf(matcher);
  }
  @Override
  public final int lastIndexOf(Object o) {
    if (!(o instanceof MethodMatcher)) return -1;
    return lastIndexOf((MethodMatcher) o);
  }

  public int lastIndexOf(MethodMatcher matcher) {
    return super.lastIndexOf(matcher);
  }
  @Override
  public final boolean remove(Object o) {
    if (!(o instanceof MethodMatcher)) return false;
    return remove((MethodMatcher) o);
  }

  public boolean remove(MethodMatcher matcher) {
    return super.remove(matcher);
  }

  @Override
  public final int size() {
    // getSize calls super.size(), not size(), so there is no loop between the two.
    return getSize();
  }
}

/*
 * Holds ClassMatcher objects in an ArrayList. The Object-typed contains, indexOf, lastIndexOf and
 * remove return false or -1 for non-ClassMatcher arguments, and otherwise cast and delegate to
 * typed overloads that call ArrayList.
 */
package org.luckypray.dexkit.query;

import java.util.ArrayList;

import org.luckypray.dexkit.query.matchers.ClassMatcher;

public final class ClassMatcherList extends ArrayList<ClassMatcher> {


  @Override
  public final boolean contains(Object o) {
    if (!(o instanceof ClassMatcher)) return false;
    // The cast selects the ClassMatcher overload, so this does not call itself.
    return contains((ClassMatcher) o);
  }

  public boolean contains(ClassMatcher matcher) {
    return super.contains(matcher);
  }

  public int getSize() {
    return super.size();
  }
  @Override
  public final int indexOf(Object o) {
    if (!(o instanceof ClassMatcher)) return -1;
    return indexOf((ClassMatcher) o);
  }

  public int indexOf(ClassMatcher matcher) {
    return super.indexOf(matcher);
  }
  @Override
  public final int lastIndexOf(Object o) {
    if (!(o instanceof ClassMatcher)) return -1;
    return lastIndexOf((ClassMatcher) o);
  }

  public int lastIndexOf(ClassMatcher matcher) {
    return super.lastIndexOf(matcher);
  }
  @Override
  public final boolean remove(Object o) {
    if (!(o instanceof ClassMatcher)) return false;
    return remove((ClassMatcher) o);
  }

  public boolean remove(ClassMatcher matcher) {
    return super.remove(matcher);
  }

  @Override
  public final int size() {
    // getSize calls super.size(), not size(), so there is no loop between the two.
    return getSize();
  }
}

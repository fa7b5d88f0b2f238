/*
 * A state-list drawable: it reads a selector's attributes and item children from XML, keeps one
 * state set per child in its constant state, and on each state change looks for the first child
 * whose state set matches. Inflation through b(...) fills the state from attributes, parses the
 * items, then applies the current state. Drawables made by newDrawable share the state-set array
 * until mutate deep-copies it, so later changes to one stay out of the others.
 */
package android.support.v7.d.a;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RestrictTo;
import android.support.v4.content.a.g;
import android.util.AttributeSet;
import android.util.StateSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RestrictTo
class d extends b {
   /**
    * Set once mutate has copied the state sets, so a second call does not copy again.
    */
   private boolean b;
   /**
    * Constant state with the per-child state sets; a(b.b_2) keeps it in step with the parent's
    * constant state.
    */
   private d.a a_5;

   @Override
   b.b_2 c() {
      return this.b();
   }

   d() {
      this(null, null);
   }

   @Override
   protected boolean onStateChange(int[] stateSet) {
      boolean changed = super.onStateChange(stateSet);
      // The first matching item wins; when none matches (-1), the lookup is retried with the
      // wildcard set. An item with no state attributes matches any state, so for items {pressed}
      // and {} an idle state gives index 1. The result also reports a change when the parent's
      // handling did.
      int index = this.a_5.b(stateSet);
      return this.a(index < 0 ? this.a_5.b(StateSet.WILD_CARD) : index) || changed;
   }

   public void b(Context context, Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
      TypedArray array = g.a(resources, theme, attrs, android.support.v7.a.a.j.StateListDrawable);
      // Visible unless the attribute says otherwise; the second argument restarts any animation.
      this.setVisible(array.getBoolean(android.support.v7.a.a.j.StateListDrawable_android_visible, true), true);
      this.a(array);
      this.a(resources);
      array.recycle();
      this.a(context, resources, parser, attrs, theme);
      // Runs after every item is stored, so the index for the current state is computed against
      // the full list.
      this.onStateChange(this.getState());
   }

   /**
    * Each read uses the field's current value as its default, so absent attributes keep what the
    * state already held.
    */
   private void a(TypedArray array) {
      d.a state = this.a_5;
      // TypedArray.getChangingConfigurations exists only from API 21.
      if(Build.VERSION.SDK_INT >= 21) {
         state.f |= array.getChangingConfigurations();
      }

      state.k = array.getBoolean(android.support.v7.a.a.j.StateListDrawable_android_variablePadding, state.k);
      state.n = array.getBoolean(android.support.v7.a.a.j.StateListDrawable_android_constantSize, state.n);
      state.C = array.getInt(android.support.v7.a.a.j.StateListDrawable_android_enterFadeDuration, state.C);
      state.D = array.getInt(android.support.v7.a.a.j.StateListDrawable_android_exitFadeDuration, state.D);
      state.z = array.getBoolean(android.support.v7.a.a.j.StateListDrawable_android_dither, state.z);
   }

   private void a(Context context, Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
      d.a state = this.a_5;
      // Depth of the selector's direct children.
      int innerDepth = parser.getDepth() + 1;

      while(true) {
         int type = parser.next();
         // 1 is END_DOCUMENT.
         if(type == 1) {
            return;
         }

         int depth = parser.getDepth();
         // 3 is END_TAG; an end tag above child depth closes the selector and ends parsing.
         if(depth < innerDepth && type == 3) {
            return;
         }

         // 2 is START_TAG; only item tags at child depth are handled, and deeper tags are passed
         // over.
         if(type == 2 && depth <= innerDepth && parser.getName().equals("item")) {
            TypedArray array = g.a(resources, theme, attrs, android.support.v7.a.a.j.StateListDrawableItem);
            Drawable drawable = null;
            int drawableId = array.getResourceId(android.support.v7.a.a.j.StateListDrawableItem_android_drawable, -1);
            // getResourceId returns the -1 default when the attribute is absent, so only a real id
            // is loaded.
            if(drawableId > 0) {
               drawable = android.support.v7.c.a.a.b(context, drawableId);
            }

            array.recycle();
            int[] stateSet = this.a(attrs);
            if(drawable == null) {
               // No drawable attribute: the drawable must be defined by a child tag
               do {
                  type = parser.next();
               } while(type == 4);

               if(type != 2) {
                  throw new XmlPullParserException(parser.getPositionDescription() + ": <item> tag requires a 'drawable' attribute or " + "child tag defining a drawable");
               }

               // The overload that takes a theme exists only from API 21.
               if(Build.VERSION.SDK_INT >= 21) {
                  drawable = Drawable.createFromXmlInner(resources, parser, attrs, theme);
               } else {
                  drawable = Drawable.createFromXmlInner(resources, parser, attrs);
               }
            }

            // The spec goes into the slot index returned for the drawable, so L and the child list
            // share indices.
            state.a(stateSet, drawable);
         }
      }
   }

   /**
    * Builds an item's state spec from its attributes: state_pressed=true and state_enabled=false
    * give {pressed, -enabled}. Attributes without a resource id (0) are skipped, and the array is
    * trimmed to the number kept.
    */
   int[] a(AttributeSet attrs) {
      int count = attrs.getAttributeCount();
      int[] states = new int[count];
      int size = 0;

      for(int i = 0; i < count; ++i) {
         int nameResource = attrs.getAttributeNameResource(i);
         // id and drawable are not states; false-valued states are stored negated
         if(nameResource != 0 && nameResource != android.R.attr.id && nameResource != android.R.attr.drawable) {
            int stateValue;
            if(attrs.getAttributeBooleanValue(i, false)) {
               stateValue = nameResource;
            } else {
               stateValue = -nameResource;
            }

            states[size] = stateValue;
            ++size;
         }
      }

      return StateSet.trimStateSet(states, size);
   }

   @Override
   public Drawable mutate() {
      // Copies the state sets only once, and only when the parent's mutate returned this drawable.
      if(!this.b && super.mutate() == this) {
         this.a_5.a();
         this.b = true;
      }

      return this;
   }

   d.a b() {
      // A copy of the current state, owned by this drawable, with no resources.
      return new d.a(this.a_5, this, null);
   }

   @Override
   public void applyTheme(Resources.Theme theme) {
      super.applyTheme(theme);
      // Theming can change the children, so the current state is applied again.
      this.onStateChange(this.getState());
   }

   @Override
   protected void a(b.b_2 constantState) {
      super.a(constantState);
      if(constantState instanceof d.a) {
         this.a_5 = (d.a)constantState;
      }

   }

   d(d.a state, Resources resources) {
      // Wraps a copy of the given state, which shares its state-set array, then computes the index
      // for the current state.
      this.a(new d.a(state, this, resources));
      this.onStateChange(this.getState());
   }

   d(d.a state) {
      // A null state leaves a_5 unset until a(b.b_2) assigns one.
      if(state != null) {
         this.a(state);
      }

   }

   @Override
   public boolean isStateful() {
      return true;
   }

   static class a extends b.b_2 {
      /**
       * One state spec per child slot; a slot holds null until a drawable is stored there.
       */
      int[][] L;

      a(d.a source, d owner, Resources resources) {
         super(source, owner, resources);
         if(source != null) {
            // The array is shared with the source until a() replaces it with a copy.
            this.L = source.L;
         } else {
            this.L = new int[this.c()][];
         }
      }

      @Override
      void a() {
         // Deep copy: each spec is cloned and null slots stay null.
         int[][] cloned = new int[this.L.length][];

         for(int i = this.L.length - 1; i >= 0; --i) {
            int[][] sets = this.L;
            int[] copy;
            if(sets[i] != null) {
               copy = (int[])sets[i].clone();
            } else {
               copy = null;
            }

            cloned[i] = copy;
         }

         this.L = cloned;
      }

      int a(int[] stateSet, Drawable drawable) {
         int index = this.a(drawable);
         this.L[index] = stateSet;
         return index;
      }

      int b(int[] stateSet) {
         int[][] sets = this.L;
         // Searches only the first d() slots in insertion order, so earlier items take priority;
         // returns -1 when none matches.
         int count = this.d();

         for(int i = 0; i < count; ++i) {
            if(StateSet.stateSetMatches(sets[i], stateSet)) {
               return i;
            }
         }

         return -1;
      }

      @Override
      public Drawable newDrawable() {
         return new d(this, null);
      }

      @Override
      public Drawable newDrawable(Resources resources) {
         return new d(this, resources);
      }

      @Override
      public void e(int oldSize, int newSize) {
         super.e(oldSize, newSize);
         // Grows in step with the parent's storage; the first oldSize specs are copied and the new
         // slots are null.
         int[][] grown = new int[newSize][];
         System.arraycopy(this.L, 0, grown, 0, oldSize);
         this.L = grown;
      }
   }
}

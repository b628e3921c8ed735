package app.crop;

import android.content.Context;

import java.util.ArrayList;

public final class ChildContainer extends RecyclerContainer {
   public ArrayList<ShadowLayout> children = new ArrayList<>();

   public ChildContainer(Context context) {
      super(context);
   }

   @Override
   public final void removeChildView(ShadowLayout child) {
      this.children.remove(child);
      super.removeChildView(child);
   }

   @Override
   public final void addChildAt(ShadowLayout child, int index) {
      // The index is ignored and the child is always appended at the end; the list adapter
      // shows the container's items, ordered by z-index on reload.
      this.children.add(child);
      super.addChildAt(child, index);
   }
}

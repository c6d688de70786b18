// Stand-in for the application server host: helpers over repositories.
package atg.repository;

import atg.beans.DynamicPropertyDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over repositories.
 */
public class RepositoryUtils
{
  /**
   * Clears every reference property, in the item's own repository, that points at the item.
   */
  public static void removeReferencesToItem(RepositoryItem pItem) throws RepositoryException {
    Repository repository = pItem.getRepository();
    if (!(repository instanceof MutableRepository))
      throw new RepositoryException("repository of " + pItem + " cannot be changed");
    MutableRepository mutable = (MutableRepository) repository;
    RepositoryItemDescriptor target = pItem.getItemDescriptor();
    String id = pItem.getRepositoryId();

    String[] names = repository.getItemDescriptorNames();
    for (int i = 0; i < names.length; i++) {
      RepositoryItemDescriptor descriptor = repository.getItemDescriptor(names[i]);
      List<String> properties = new ArrayList<String>();
      DynamicPropertyDescriptor[] props = descriptor.getPropertyDescriptors();
      for (int j = 0; j < props.length; j++) {
        if (props[j] instanceof RepositoryPropertyDescriptor) {
          // Only single reference properties are matched in this stub; collection properties are
          // not searched, unlike ATG's RepositoryUtils, which also removes the item from
          // collections.
          RepositoryItemDescriptor refers = ((RepositoryPropertyDescriptor) props[j]).getPropertyItemDescriptor();
          if (refers != null && refers.getRepository() == repository && refers.areInstances(target))
            properties.add(props[j].getName());
        }
      }
      if (properties.isEmpty())
        continue;

      RepositoryView view = descriptor.getRepositoryView();
      RepositoryItem[] items = view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery());
      for (int j = 0; items != null && j < items.length; j++) {
        MutableRepositoryItem changed = null;
        for (String property : properties) {
          Object value = items[j].getPropertyValue(property);
          if (value instanceof RepositoryItem && id.equals(((RepositoryItem) value).getRepositoryId())) {
            if (changed == null)
              changed = mutable.getItemForUpdate(items[j].getRepositoryId(), names[i]);
            changed.setPropertyValue(property, null);
          }
        }
        if (changed != null)
          mutable.updateItem(changed);
      }
    }
  }
}

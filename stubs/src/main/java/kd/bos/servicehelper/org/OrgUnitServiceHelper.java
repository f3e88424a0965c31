// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

	/**
	 * The orgs below the given ones in a view, from the stored bos_org_structure records
	 * (view, org, parent), walked down to the bottom.
	 */
	public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
		Set<Long> found = new LinkedHashSet<>();
		List<Long> parents = new ArrayList<>(orgIds);
		while (!parents.isEmpty()) {
			QFilter filter = new QFilter("view", "=", viewId).and("parent", QFilter.in, parents);
			parents = new ArrayList<>();
			for (DynamicObject structure : Store.find("bos_org_structure", filter.toArray())) {
				if (found.add(structure.getLong("org"))) {
					parents.add(structure.getLong("org"));
				}
			}
		}
		if (includeSelf) {
			found.addAll(orgIds);
		}
		return new ArrayList<>(found);
	}
}

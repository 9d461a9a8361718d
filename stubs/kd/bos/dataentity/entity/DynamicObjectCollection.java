// Stand-in for the host platform's API, not its code: a list of rows (an entry collection or a query result).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}

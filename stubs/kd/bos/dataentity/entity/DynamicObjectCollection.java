/*
 * Stand-in for the host platform's collection of data objects: a plain list.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}

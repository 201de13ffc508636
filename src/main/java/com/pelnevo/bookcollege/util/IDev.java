/*
 * Declares two lookups, external and internal, each returning a Dev_MountInfo.DevInfo value.
 */
package com.pelnevo.bookcollege.util;

interface IDev {
  Dev_MountInfo.DevInfo getExternalInfo();

  Dev_MountInfo.DevInfo getInternalInfo();
}

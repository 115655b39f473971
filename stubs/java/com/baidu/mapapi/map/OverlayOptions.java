// Stand-in for Baidu's overlay description type.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}

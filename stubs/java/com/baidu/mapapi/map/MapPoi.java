// Stand-in for Baidu's point-of-interest type (the stand-in map has none).
package com.baidu.mapapi.map;

public class MapPoi {
}

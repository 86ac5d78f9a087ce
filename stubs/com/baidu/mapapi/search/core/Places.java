// Part of the Baidu map/search/location stand-in: the small place list it answers from (in place of
// the search server), with the nearest-place and keyword lookups the geocoder, POI search and
// location client compute their answers with.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class Places {
    /** Beyond this distance from every place, a point has no known address. */
    public static final double ADDRESS_RANGE_M = 5000;

    public static final class Place {
        public final String name, city, district, street, streetNumber;
        public final LatLng location;

        Place(String name, String city, String district, String street, String streetNumber, double lat, double lng) {
            this.name = name;
            this.city = city;
            this.district = district;
            this.street = street;
            this.streetNumber = streetNumber;
            this.location = new LatLng(lat, lng);
        }

        public String address() {
            return city + district + street + streetNumber;
        }

        public PoiInfo toPoiInfo() {
            PoiInfo info = new PoiInfo();
            info.name = name;
            info.address = address();
            info.location = location;
            return info;
        }
    }

    private static final List<Place> ALL = new ArrayList<>();

    static {
        add("天安门广场", "北京市", "东城区", "东长安街", "", 39.9055, 116.3976);
        add("故宫博物院", "北京市", "东城区", "景山前街", "4号", 39.9163, 116.3972);
        add("王府井百货大楼", "北京市", "东城区", "王府井大街", "255号", 39.9149, 116.4106);
        add("北京站", "北京市", "东城区", "毛家湾胡同", "甲13号", 39.9029, 116.4270);
        add("中关村大厦", "北京市", "海淀区", "中关村大街", "27号", 39.9836, 116.3162);
        add("北京大学", "北京市", "海淀区", "颐和园路", "5号", 39.9928, 116.3055);
        add("颐和园", "北京市", "海淀区", "新建宫门路", "19号", 39.9999, 116.2755);
        add("国家体育场", "北京市", "朝阳区", "国家体育场南路", "1号", 39.9929, 116.3965);
        add("三里屯太古里", "北京市", "朝阳区", "三里屯路", "19号", 39.9343, 116.4547);
        add("东方明珠广播电视塔", "上海市", "浦东新区", "世纪大道", "1号", 31.2397, 121.4998);
        add("外滩", "上海市", "黄浦区", "中山东一路", "", 31.2400, 121.4900);
        add("人民广场", "上海市", "黄浦区", "人民大道", "120号", 31.2317, 121.4737);
        add("上海站", "上海市", "静安区", "秣陵路", "303号", 31.2495, 121.4558);
        add("上海虹桥站", "上海市", "闵行区", "申贵路", "1500号", 31.1942, 121.3204);
        add("广州塔", "广州市", "海珠区", "阅江西路", "222号", 23.1064, 113.3245);
        add("北京路步行街", "广州市", "越秀区", "北京路", "", 23.1250, 113.2690);
        add("广州南站", "广州市", "番禺区", "石兴大道", "", 22.9886, 113.2690);
        add("深圳北站", "深圳市", "龙华区", "致远中路", "28号", 22.6095, 114.0290);
        add("世界之窗", "深圳市", "南山区", "深南大道", "9037号", 22.5347, 113.9733);
        add("西湖", "杭州市", "西湖区", "龙井路", "1号", 30.2431, 120.1500);
        add("杭州东站", "杭州市", "上城区", "天城路", "1号", 30.2905, 120.2127);
    }

    private static void add(String name, String city, String district, String street, String number, double lat, double lng) {
        ALL.add(new Place(name, city, district, street, number, lat, lng));
    }

    /** Great-circle distance in metres. */
    public static double distance(LatLng a, LatLng b) {
        double p1 = Math.toRadians(a.latitude), p2 = Math.toRadians(b.latitude);
        double dp = p2 - p1, dl = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The place nearest to the point within range metres, or null. */
    public static Place nearest(LatLng point, double range) {
        Place best = null;
        double bestDistance = range;
        for (Place place : ALL) {
            double d = distance(point, place.location);
            if (d <= bestDistance) {
                best = place;
                bestDistance = d;
            }
        }
        return best;
    }

    /** Places within range metres of the point, nearest first. */
    public static List<PoiInfo> around(LatLng point, double range) {
        List<Place> found = new ArrayList<>();
        for (Place place : ALL) {
            if (distance(point, place.location) <= range) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(p -> distance(point, p.location)));
        List<PoiInfo> result = new ArrayList<>();
        for (Place place : found) {
            result.add(place.toPoiInfo());
        }
        return result;
    }

    /**
     * Places whose name or address holds the keyword: those of the city first, then (unless
     * cityLimit) those of other cities; at most capacity of them.
     */
    public static List<PoiInfo> search(String city, String keyword, boolean cityLimit, int capacity) {
        String wanted = cityName(city);
        List<PoiInfo> inCity = new ArrayList<>();
        List<PoiInfo> elsewhere = new ArrayList<>();
        for (Place place : ALL) {
            if (!place.name.contains(keyword) && !place.address().contains(keyword)) {
                continue;
            }
            if (cityName(place.city).equals(wanted)) {
                inCity.add(place.toPoiInfo());
            } else if (!cityLimit) {
                elsewhere.add(place.toPoiInfo());
            }
        }
        inCity.addAll(elsewhere);
        // Only the first page is returned. The real POI search pages through further results by
        // page number.
        return inCity.size() > capacity ? new ArrayList<>(inCity.subList(0, capacity)) : inCity;
    }

    private static String cityName(String city) {
        String name = city == null ? "" : city.trim();
        return name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
    }
}

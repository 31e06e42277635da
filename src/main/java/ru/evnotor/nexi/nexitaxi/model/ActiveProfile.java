/*
 * Holds client session state: the current order, a profile id cached from stored preferences,
 * tariff lists, and place lists for airports, metro and train stations. The three place setters
 * each accept only their first list and append it to one shared predefined list, which
 * findPredefined searches by address prefix. The airport price methods read a tariff's map from
 * route keys of the form "from > to" to prices. They keep the keys whose sides match airport names
 * and reduce those prices to a minimum or maximum, returning a sentinel when nothing matches.
 */
package ru.evnotor.nexi.nexitaxi.model;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.gson.internal.LinkedTreeMap;
import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RosTaxiTariff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import ru.evnotor.nexi.nexitaxi.preferences.Provider;
import ru.evnotor.nexi.nexitaxi.yandex.YandexMapsAddress;

public class ActiveProfile {
	public static final double CHILD_SEAT_PRICE = 100;
	public static final int MAX_CHILD_AGE = 13;

	public static final String COUNTRY = "RU";
	public static final String LANGUAGE = "ru";
	/** Строка в формате GMT+03:00 */
	public static final String TIME_ZONE = "GMT+03:00";
	public static final double MOSCOW_CENTER_LATITUDE = 55.752377;
	public static final double MOSCOW_CENTER_LONGITUDE = 37.619588;
	public static final String MOSCOW_CITY_NAME = "Россия, Москва";
	private static final String MOSCOW_AREA_NAME = "Россия, Московская область";

	/**
	 * Airport names are compared by exact equality with each side of a route key, so a side with
	 * other wording or extra spaces counts as a non-airport.
	 */
	private static final List<String> sAirports = Arrays.asList("Внуково", "Домодедово", "Шереметьево");
	/**
	 * Sentinels: the min-seeking price methods return 100000 when the map exists but no key
	 * matches, and every price method returns 0 when the tariff has no airport map; for
	 * priceAirportToAirportWithTariff both cases give 0.
	 */
	public static final Double MIN_VALUE_NOT_FOUND = 100000d;
	public static final Double MAX_VALUE_NOT_FOUND = 0d;
	private static final String METRO = "метро";
	private static final String AIRPORT = "аэропорт";
	
	private String profileId;
	private ArrayList<Order> orders;
	private ArrayList<RosTaxiTariff> tariffsFull;
	private Order currentOrder;
	private Location location;
	private ArrayList<RosTaxiTariff> tariffs;
	private List<Place> airports;
	private List<Place> metroStations;
	private List<Place> trainStations;
	/**
	 * Concatenation of the place lists in the order their setters first ran; no duplicates are
	 * removed.
	 */
	private List<Place> predefined;

	public void setTariffsFull(ArrayList<RosTaxiTariff> tariffsFull) {
		this.tariffsFull = tariffsFull;
	}

	public ArrayList<RosTaxiTariff> getTariffsFull() {
		return tariffsFull;
	}

	public void setTariffs(ArrayList<RosTaxiTariff> tariffs) {
		this.tariffs = tariffs;
	}

	public ArrayList<RosTaxiTariff> getTariffs() {
		return tariffs;
	}

	/**
	 * Positions 0 to 3 map to Econom, Comfort, Minivan and Business, and any other position
	 * searches for Comfort. The first tariff of that type wins; with no tariffs or no match, a
	 * Rate is built from the raw position, so position 7 yields new Rate(7).
	 */
	public Rate getRate(int spinnerPosition) {

		Rate.RateType rateType = Rate.RateType.Comfort;

		switch (spinnerPosition) {
		case 0:
			rateType = Rate.RateType.Econom;
			break;
		case 1:
			rateType = Rate.RateType.Comfort;
			break;
		case 2:
			rateType = Rate.RateType.Minivan;
			break;
		case 3:
			rateType = Rate.RateType.Business;
			break;
		}

		if (tariffs != null) {
			for (RosTaxiTariff tariff : tariffs) {
				if (tariff.getRate().getRateType() == rateType) {
					return tariff.getRate();
				}
			}
		}

		// Заглушка на случай отсутствия тарифов
		return new Rate(spinnerPosition);
	}

    /**
     * Keeps keys whose destination is an airport and whose origin is not, then takes the lowest
     * price. For example, matches priced 1500 and 1200 give 1200, and no match gives 100000.
     */
    public Double priceToAirportWithTariff(RosTaxiTariff tariff) {
        LinkedTreeMap<String, Double> aps = tariff.getAirports();
		System.err.println("k: " + aps);
        Double minPrice;
		if (aps == null) {
			minPrice = MAX_VALUE_NOT_FOUND; // Маркер, что информации по тарифам нет
        } else {
			final List<String> keys = new ArrayList<String>();
			// find is used only to visit every key, since evaluate always returns false. Keys take
			// the form "from > to". A key without " > " makes route[1] throw.
			IterableUtils.find(aps.keySet(), new Predicate<String>() {

				@Override
				public boolean evaluate(String key) {
					String[] route = key.split(" > ");
					if (sAirports.contains(route[1]) && !sAirports.contains(route[0])) {
						keys.add(key);
					}
					return false;
				}
			});

			minPrice = MIN_VALUE_NOT_FOUND; // Маркер, что цена не установлена
			for (String k: keys) {
				System.err.println("airportKey: " + k);
				Double price = aps.get(k);
				minPrice = Math.min(price.doubleValue(), minPrice.doubleValue());
			}
        }
        return minPrice;
    }

	/**
	 * Mirror of priceToAirportWithTariff: the origin must be an airport and the destination must
	 * not.
	 */
	public Double priceFromAirportWithTariff(RosTaxiTariff tariff) {
		LinkedTreeMap<String, Double> aps = tariff.getAirports();
		Double minPrice;
		if (aps == null) {
			minPrice = MAX_VALUE_NOT_FOUND; // Маркер, что информации по тарифам нет
		} else {
			final List<String> keys = new ArrayList<String>();
			IterableUtils.find(aps.keySet(), new Predicate<String>() {

				@Override
				public boolean evaluate(String key) {
					String[] route = key.split(" > ");
					if (sAirports.contains(route[0]) && !sAirports.contains(route[1])) {
						keys.add(key);
					}
					return false;
				}
			});

			minPrice = MIN_VALUE_NOT_FOUND; // Маркер, что цена не установлена
			for (String k: keys) {
				Double price = aps.get(k);
				minPrice = Math.min(price.doubleValue(), minPrice.doubleValue());
			}
		}
		return minPrice;
	}

	/**
	 * Takes the highest price over keys with airports on both sides, same-airport keys included;
	 * starting from 0 means no match returns 0.
	 */
	public Double priceAirportToAirportWithTariff(RosTaxiTariff tariff) {
		LinkedTreeMap<String, Double> aps = tariff.getAirports();
		Double maxPrice;
		if (aps == null) {
			maxPrice = MAX_VALUE_NOT_FOUND; // Маркер, что информации по тарифам нет
		} else {
			final List<String> keys = new ArrayList<String>();
			IterableUtils.find(aps.keySet(), new Predicate<String>() {

				@Override
				public boolean evaluate(String key) {
					String[] route = key.split(" > ");
					if (sAirports.contains(route[0]) && sAirports.contains(route[1])) {
						keys.add(key);
					}
					return false;
				}
			});

			maxPrice = MAX_VALUE_NOT_FOUND; // Маркер, что цена не установлена
			for (String k: keys) {
				Double price = aps.get(k);
				maxPrice = Math.max(price.doubleValue(), maxPrice.doubleValue());
			}
		}
		return maxPrice;
	}

	/**
	 * Only keys whose two sides name the same airport count, and the lowest of their prices is
	 * kept.
	 */
	public Double priceSheremetevoToSheremetevoWithTariff(RosTaxiTariff tariff) {
		LinkedTreeMap<String, Double> aps = tariff.getAirports();
		Double minPrice;
		if (aps == null) {
			minPrice = MAX_VALUE_NOT_FOUND; // Маркер, что информации по тарифам нет
		} else {
			final List<String> keys = new ArrayList<String>();
			IterableUtils.find(aps.keySet(), new Predicate<String>() {

				@Override
				public boolean evaluate(String key) {
					String[] route = key.split(" > ");
					if (sAirports.contains(route[0]) && sAirports.contains(route[1]) && route[0].equals(route[1])) {
						keys.add(key);
					}
					return false;
				}
			});

			minPrice = MIN_VALUE_NOT_FOUND; // Маркер, что цена не установлена
			for (String k: keys) {
				Double price = aps.get(k);
				minPrice = Math.min(price.doubleValue(), minPrice.doubleValue());
			}
		}
		return minPrice;
	}


	/**
	 * predefined must exist before any place setter appends to it. The fresh Order keeps
	 * getCurrentOrder non-null until it is replaced, which CurrentLocationListener relies on when
	 * it calls setLocation.
	 */
	public ActiveProfile() {
		predefined = new ArrayList<Place>();
		setCurrentOrder(new Order());
	}

	public Order getCurrentOrder() {
		return currentOrder;
	}

	public void setCurrentOrder(Order currentOrder) {
		this.currentOrder = currentOrder;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * Reads the stored id only while the cached one is null or empty, so a stored empty id is
	 * reread on every call.
	 */
	public String getProfileId(Context context) {
		if (TextUtils.isEmpty(profileId)) {
			profileId = Provider.getProfileId(context);
		}
		return profileId;
	}

	/**
	 * Updates the stored preferences first and then the cached field.
	 */
	public void setProfileId(Context context, String profileId) {
		Provider.setProfileId(context, profileId);
		this.profileId = profileId;
	}

	/**
	 * Authorized means a non-empty id, taken from the cache or from stored preferences.
	 */
	public boolean isAuthorized(Context context) {
		return !TextUtils.isEmpty(getProfileId(context));
	}

	public void setOrders(ArrayList<Order> orders) {
		this.orders = orders;
	}

	public ArrayList<Order> getOrders() {
		return orders;
	}

	/**
	 * name is matched with startsWith against the lowercased address, so a name containing
	 * capitals matches nothing; results follow predefined order. Each matching place must have a
	 * non-null location. find only serves to visit every place, since evaluate always returns
	 * false.
	 */
	public List<YandexMapsAddress> findPredefined(final String name) {
		final ArrayList<YandexMapsAddress> found = new ArrayList<YandexMapsAddress>();
		IterableUtils.find(predefined, new Predicate<Place>() {
			
			@Override
			public boolean evaluate(Place place) {
				String address = null;
				if (place != null) {
					address = place.getAddress();
					if (!TextUtils.isEmpty(address)) {
						address = address.toLowerCase();
					}
				}
				if (place != null && address != null && address.startsWith(name)) {
					YandexMapsAddress yPlace = new YandexMapsAddress();
					// A list not loaded yet holds none of the predefined places. Airports are
					// labelled with the Moscow region, everything else with the city.
					if (airports != null && airports.contains(place)) {
						yPlace.setDisplayName(AIRPORT + " " + place.getAddress());
                        yPlace.setValue(MOSCOW_AREA_NAME);
					} else if (metroStations != null && metroStations.contains(place)) {
						yPlace.setDisplayName(METRO + " " + place.getAddress());
                        yPlace.setValue(MOSCOW_CITY_NAME);
					} else {
						yPlace.setDisplayName(place.getAddress());
                        yPlace.setValue(MOSCOW_CITY_NAME);
					}
					yPlace.setLatitude(place.getLocation().getLatitude());
					yPlace.setLongitude(place.getLocation().getLongitude());
					found.add(yPlace);
				}
				return false;
			}
		});
		return found;
	}

	/**
	 * Only the first call made while metroStations is unset takes effect; later lists are ignored,
	 * so repeated calls append nothing more to predefined.
	 */
	public void setMetroStations(List<Place> metroStations) {
		if (this.metroStations == null) {
			this.metroStations = metroStations;
			predefined.addAll(metroStations);
		}
	}

	public List<Place> getMetroStations() {
		return metroStations;
	}

	/**
	 * Only the first list is kept, so its places are flagged and appended once.
	 */
	public void setAirports(List<Place> airports) {
		if (this.airports == null) {
			this.airports = airports;
			for (Place place: airports) { // Пометим, что это аэропорт
				place.setIsAirport(true);
			}
			predefined.addAll(airports);
		}
	}

	public List<Place> getAirports() {
		return airports;
	}

	public void setTrainStations(List<Place> trainStations) {
		if (this.trainStations == null) {
			this.trainStations = trainStations;
			predefined.addAll(trainStations);
		}
	}

	public List<Place> getTrainStations() {
		return trainStations;
	}

	/**
	 * True when any airport's location lies within 1000 m of location; a null location gives
	 * false. For a non-null location, airports must be set first, since the loop reads the list
	 * directly.
	 */
	public boolean isInAirportRange(Location location) {
		boolean inRange = false;
		if (location != null) {
			for (Place item: airports) {
				Location centerLocation = item.getLocation();
				if (centerLocation != null && centerLocation.distanceTo(location) <= 1000) {
					inRange = true;
					break;
				}
			}
		}
		return inRange;
	}

    /**
     * Case-insensitive substring test: true when addr appears inside any airport address, so part
     * of a name matches too. An empty or null addr gives false; otherwise setAirports must have
     * run first.
     */
    public boolean isAirport(String addr) {
        boolean found = false;
        if (!TextUtils.isEmpty(addr)) {
            for (Place item: airports) {
                if (item.getAddress().toLowerCase().contains(addr.toLowerCase())) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
}

/*
 * Stand-in for the phone's Health Connect service, not a part of the app. Robolectric publishes no
 * "healthconnect" service, so getSystemService(HealthConnectManager.class) answers null there.
 * install() publishes this one under that name, and HealthConnectManager talks to it as to the
 * real one. It keeps the inserted records in memory (a record whose client record id is already
 * stored replaces it) and answers the step count and sleep duration totals by summing the stored
 * records that lie inside the request's time range; a total with no records is left out. Other
 * calls of the service do nothing.
 */
package com.obnotor.app;

import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.AggregateDataRequestParcel;
import android.health.connect.aidl.AggregateDataResponseParcel;
import android.health.connect.aidl.IAggregateRecordsResponseCallback;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IInsertRecordsResponseCallback;
import android.health.connect.aidl.InsertRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.internal.datatypes.RecordInternal;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowServiceManager;

final class HealthConnectStandIn {
    /** The stored records, by client record id (a new random id for a record without one). */
    static final Map<String, Record> RECORDS = Collections.synchronizedMap(new LinkedHashMap<>());

    private HealthConnectStandIn() {
    }

    /** Publishes the service with an empty store; call it before the app first asks for it. */
    static void install() {
        RECORDS.clear();
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class,
                (IHealthConnectService) Proxy.newProxyInstance(IHealthConnectService.class.getClassLoader(),
                        new Class<?>[]{IHealthConnectService.class}, (proxy, method, args) -> {
                            if (method.getName().equals("insertRecords")) {
                                insert((RecordsParcel) args[1], (IInsertRecordsResponseCallback) args[2]);
                            } else if (method.getName().equals("aggregateRecords")) {
                                aggregate((AggregateDataRequestParcel) args[1],
                                        (IAggregateRecordsResponseCallback) args[2]);
                            }
                            return null;
                        }));
    }

    private static void insert(RecordsParcel parcel, IInsertRecordsResponseCallback callback) throws Exception {
        List<String> ids = new ArrayList<>();
        for (RecordInternal<?> record : parcel.getRecords()) {
            String key = record.getClientRecordId() != null ? record.getClientRecordId()
                    : UUID.randomUUID().toString();
            // the service gives each record its id, the same for the same client record id
            UUID id = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
            RECORDS.put(key, (Record) record.setUuid(id).toExternalRecord());
            ids.add(id.toString());
        }
        callback.onResult(new InsertRecordsResponseParcel(ids));
    }

    private static void aggregate(AggregateDataRequestParcel request, IAggregateRecordsResponseCallback callback)
            throws Exception {
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) request.getTimeRangeFilter();
        Map<Integer, AggregateResult<?>> results = new HashMap<>();
        for (int type : request.getAggregateIds()) {
            Long total = null;
            synchronized (RECORDS) {
                for (Record record : RECORDS.values()) {
                    long value;
                    if (type == StepsRecord.STEPS_COUNT_TOTAL.getAggregationTypeIdentifier()
                            && record instanceof StepsRecord) {
                        value = ((StepsRecord) record).getCount();
                    } else if (type == SleepSessionRecord.SLEEP_DURATION_TOTAL.getAggregationTypeIdentifier()
                            && record instanceof SleepSessionRecord) {
                        SleepSessionRecord sleep = (SleepSessionRecord) record;
                        value = Duration.between(sleep.getStartTime(), sleep.getEndTime()).toMillis();
                    } else {
                        continue;
                    }
                    IntervalRecord interval = (IntervalRecord) record;
                    if (!interval.getStartTime().isBefore(range.getStartTime())
                            && !interval.getEndTime().isAfter(range.getEndTime())) {
                        total = (total == null ? 0 : total) + value;
                    }
                }
            }
            if (total != null) results.put(type, new AggregateResult<>(total));
        }
        callback.onResult(new AggregateDataResponseParcel(
                Collections.singletonList(new AggregateRecordsResponse<>(results))));
    }
}

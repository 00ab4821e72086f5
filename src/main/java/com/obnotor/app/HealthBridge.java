/*
 * Writes workout sessions with burned calories and water intake into Health Connect, and reads a
 * recovery summary of sleep and step totals. Each result goes to a consumer supplied by the caller
 * as a status string or a JSON string. Every entry point first checks for API 34 and the relevant
 * permission. It then builds records or aggregate requests and passes them to
 * HealthConnectManager, whose callbacks run on one shared single-thread executor. readRecovery
 * starts three aggregations and joins them with a countdown before it emits its JSON.
 */
package com.obnotor.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.InsertRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.ExerciseSessionType;
import android.health.connect.datatypes.HydrationRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Volume;
import android.os.Build;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Health Connect bridge for the native shell:
 *  - writeWorkout(): zapisuje ćwiczenie (Session) + kcal spalone, o ile nadano zgody.
 *  - writeHydration(): zapisuje wypitą wodę.
 *  - readRecovery(): czyta sen (od 18:00 wczoraj do teraz) + kroki wczoraj/dziś → karta regeneracji.
 * Wymaga API 34.
 */
final class HealthBridge {
    /**
     * Callers index this array by position (0 exercise, 1 calories, 2 sleep, 3 steps, 4
     * hydration), so reordering it changes which permission each check tests.
     */
    static final String[] PERMS = {
        "android.permission.health.WRITE_EXERCISE",
        "android.permission.health.WRITE_ACTIVE_CALORIES_BURNED",
        "android.permission.health.READ_SLEEP",
        "android.permission.health.READ_STEPS",
        "android.permission.health.WRITE_HYDRATION"
    };
    /**
     * One background thread is shared by all inserts and aggregations, so their callbacks, and
     * therefore cb.accept, run off the caller's thread, one at a time.
     */
    private static final Executor EXEC = Executors.newSingleThreadExecutor();

    static boolean supported(){ return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE; }

    /**
     * Counts the granted entries of PERMS: none gives "none", all five give "ok", and anything in
     * between gives "partial".
     */
    static String status(Activity a){
        if(!supported()) return "unsupported";
        int granted=0; for(String p:PERMS) if(a.checkSelfPermission(p)==PackageManager.PERMISSION_GRANTED) granted++;
        return granted==0?"none":(granted==PERMS.length?"ok":"partial");
    }

    private static boolean has(Activity a,String p){
        return a.checkSelfPermission(p)==PackageManager.PERMISSION_GRANTED;
    }

    /** Zapis ćwiczenia + kcal. cb.accept: "ok" | "unsupported" | "denied" | "error: ..." */
    static void writeWorkout(Activity a, String json, Consumer<String> cb){
        if(!supported()){ cb.accept("unsupported"); return; }
        try{
            JSONObject o=new JSONObject(json);
            Instant start=Instant.ofEpochMilli(o.getLong("start"));
            Instant end=Instant.ofEpochMilli(o.getLong("end"));
            // A zero or negative span becomes a one-minute session; for example, start=end=1000 ms
            // gives end=61000 ms.
            if(!end.isAfter(start)) end=start.plusSeconds(60);
            // The offset is taken at start and reused for the end, so a session that crosses a DST
            // change records the start offset at both ends.
            ZoneOffset off=ZoneId.systemDefault().getRules().getOffset(start);
            // The id comes from the start millis, so writing the same workout twice sends the same
            // client record id; the calorie record uses this id plus "-kcal".
            String uid="strenfinity-"+o.getLong("start");
            List<Record> recs=new ArrayList<>();
            boolean canEx=has(a,PERMS[0]);
            // The session and the calories are gated separately, so either one can be written
            // without the other.
            if(canEx){
                ExerciseSessionRecord.Builder b=new ExerciseSessionRecord.Builder(meta(uid),start,end,ExerciseSessionType.EXERCISE_SESSION_TYPE_STRENGTH_TRAINING)
                    .setStartZoneOffset(off).setEndZoneOffset(off);
                String title=o.optString("title","");
                if(!title.isEmpty()) b.setTitle(title);
                recs.add(b.build());
            }
            double kcal=o.optDouble("kcal",0);
            if(kcal>0 && has(a,PERMS[1])){
                // The JSON holds kilocalories, while Energy.fromCalories takes calories; for
                // example, 250 kcal becomes 250000.
                recs.add(new ActiveCaloriesBurnedRecord.Builder(meta(uid+"-kcal"),start,end,Energy.fromCalories(kcal*1000))
                    .setStartZoneOffset(off).setEndZoneOffset(off).build());
            }
            // Nothing is writable when the exercise permission is missing and kcal is missing, ≤
            // 0, or its permission is not granted.
            if(recs.isEmpty()){ cb.accept("denied"); return; }
            a.getSystemService(HealthConnectManager.class).insertRecords(recs,EXEC,
                new OutcomeReceiver<InsertRecordsResponse,HealthConnectException>(){
                    @Override public void onResult(InsertRecordsResponse r){ cb.accept("ok"); }
                    @Override public void onError(HealthConnectException e){ cb.accept("error: "+e.getMessage()); }
                });
        }catch(Exception e){ cb.accept("error: "+e.getMessage()); }
    }

    /** Wypicie wody do Health Connect (hydracja). ml → litry. "ok"|"denied"|... */
    static void writeHydration(Activity a, double ml, Consumer<String> cb){
        if(!supported()){ cb.accept("unsupported"); return; }
        // A zero or negative amount is reported the same way as a missing permission.
        if(!has(a,PERMS[4]) || ml<=0){ cb.accept("denied"); return; }
        try{
            Instant now=Instant.now();
            Instant start=now.minusSeconds(60); // punktowa ilość — minutowy przedział zamiast zerowego
            ZoneOffset off=ZoneId.systemDefault().getRules().getOffset(start);
            List<Record> recs=new ArrayList<>();
            // For example, 330 ml becomes 0.33 L; the id uses the current millis, so two writes in
            // the same millisecond share an id.
            recs.add(new HydrationRecord.Builder(meta("strenfinity-water-"+now.toEpochMilli()),start,now,Volume.fromLiters(ml/1000.0))
                .setStartZoneOffset(off).setEndZoneOffset(off).build());
            a.getSystemService(HealthConnectManager.class).insertRecords(recs,EXEC,
                new OutcomeReceiver<InsertRecordsResponse,HealthConnectException>(){
                    @Override public void onResult(InsertRecordsResponse r){ cb.accept("ok"); }
                    @Override public void onError(HealthConnectException e){ cb.accept("error: "+e.getMessage()); }
                });
        }catch(Exception e){ cb.accept("error: "+e.getMessage()); }
    }

    private static Metadata meta(String uid){
        return new Metadata.Builder()
            .setClientRecordId(uid)
            .setRecordingMethod(Metadata.RECORDING_METHOD_ACTIVELY_RECORDED)
            .build();
    }

    static void readRecovery(Activity a, Consumer<String> cb){
        if(!supported()){ cb.accept("{\"status\":\"unsupported\"}"); return; }
        HealthConnectManager m=a.getSystemService(HealthConnectManager.class);
        ZoneId zid=ZoneId.systemDefault();
        Instant now=Instant.now();
        Instant todayStart=LocalDate.now(zid).atStartOfDay(zid).toInstant();
        Instant yStart=todayStart.minus(1,ChronoUnit.DAYS);
        // -1 marks a value that was not read, either because the permission is missing or because
        // the aggregation failed.
        final long[] res={-1,-1,-1}; // sleepMin, stepsYesterday, stepsToday
        // Each of the three slots calls fin exactly once, from a callback or directly, and only
        // the last call emits the JSON; left is locked because calls come from both the executor
        // and the caller thread.
        final int[] left={3};
        Runnable fin=()->{ synchronized(left){ if(--left[0]>0) return; }
            cb.accept("{\"status\":\"ok\",\"sleepMin\":"+res[0]+",\"stepsYesterday\":"+res[1]+",\"stepsToday\":"+res[2]+"}");
        };
        boolean canSleep=has(a,PERMS[2]), canSteps=has(a,PERMS[3]);
        if(canSleep){
            // The window runs from yesterday 18:00 (midnight minus six hours) to now; milliseconds
            // become whole minutes, so 27000000 ms gives 450.
            agg(m,todayStart.minus(6,ChronoUnit.HOURS),now,SleepSessionRecord.SLEEP_DURATION_TOTAL,(v)->{ res[0]=v<0?-1:v/60000; fin.run(); });
        } else fin.run();
        if(canSteps){
            agg(m,yStart,todayStart,StepsRecord.STEPS_COUNT_TOTAL,(v)->{ res[1]=v; fin.run(); });
            agg(m,todayStart,now,StepsRecord.STEPS_COUNT_TOTAL,(v)->{ res[2]=v; fin.run(); });
        } else { fin.run(); fin.run(); }
    }

    /**
     * Calls done exactly once: with the total, with 0 when there is no data, or with -1 when the
     * request fails or throws.
     */
    private static void agg(HealthConnectManager m, Instant s, Instant e, AggregationType<Long> at, Consumer<Long> done){
        try{
            AggregateRecordsRequest<Long> req=new AggregateRecordsRequest.Builder<Long>(new TimeInstantRangeFilter.Builder()
                    .setStartTime(s).setEndTime(e).build())
                .addAggregationType(at).build();
            m.aggregate(req,EXEC,new OutcomeReceiver<AggregateRecordsResponse<Long>,HealthConnectException>(){
                // A null result means there are no records in the range, which is reported as 0
                // rather than -1.
                @Override public void onResult(AggregateRecordsResponse<Long> r){ Long v=r.get(at); done.accept(v==null?0L:v.longValue()); }
                @Override public void onError(HealthConnectException ex){ done.accept(-1L); }
            });
        }catch(Exception ex){ done.accept(-1L); }
    }
}

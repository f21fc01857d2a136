package crux.server.core;

import com.google.gson.JsonObject;

/**
 * 렉 관리 — 청크당 한도를 넘는 몹을 주기적으로 정리. 정리 자체는 호스트 구현이 맡고, 여기는 주기와 설정만 다룬다.
 */
final class Lag implements Module {
    private boolean on;
    private int perChunk = 40, interval = 120;
    private int count;
    private boolean warned; // 미지원 플랫폼은 경고를 1회만 남긴다

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", false);
        d.addProperty("mobsPerChunk", 40);
        d.addProperty("intervalSeconds", 120);
        return d;
    }

    @Override
    public String id() {
        return "lag";
    }

    @Override
    public void load(JsonObject s, boolean enabled) {
        this.on = enabled;
        // Both settings are clamped to the nearest bound: 5..1000 mobs and 10..3600 seconds.
        this.perChunk = (int) Math.max(5, Math.min(1000, Store.num(s, "mobsPerChunk", 40)));
        this.interval = (int) Math.max(10, Math.min(3600, Store.num(s, "intervalSeconds", 120)));
        // A reload restarts the countdown. warned is kept, so the unsupported warning appears at
        // most once per instance.
        this.count = 0;
    }

    @Override
    public boolean on() {
        return on;
    }

    @Override
    public void tick(Crux c) {
        // With interval 120, the cleanup runs on every 60th call.
        if (!on || (count += 2) < interval) return; // 호출마다 2씩 누적해 interval에 닿으면 정리
        count = 0;
        int n = c.host.cullMobs(perChunk);
        if (n < 0) {
            if (!warned) {
                warned = true;
                c.host.log("Crux lag cleanup: not supported on this server type");
            }
        } else if (n > 0) {
            // Runs that remove nothing are not logged.
            c.host.log("Crux lag cleanup: removed " + n + " mobs over " + perChunk + " per chunk");
        }
    }
}

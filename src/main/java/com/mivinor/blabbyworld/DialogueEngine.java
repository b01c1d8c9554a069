/*
 * Runs on the server and decides which mob says what and when, then sends each line to nearby
 * players as a speech packet. Damage and death events, plus a periodic scan of every level, ask
 * select for the best-scoring rule. requestSingle then plays a line at once, queues it behind the
 * line being shown, or drops it. requestConversation instead opens a two-mob Session that
 * updateSessions steps through line by line. Each server tick first advances the tick counter,
 * then plays queued lines whose predecessor expired, then advances sessions, and only then scans.
 * Every cooldown and deadline is compared against that counter.
 */
package com.mivinor.blabbyworld;

import com.mivinor.blabbyworld.compat.MineColoniesCompat;
import com.mivinor.blabbyworld.network.SpeechPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DialogueEngine {
    /**
     * Current single line per entity: until is the tick its display ends, and pending holds at
     * most one queued line waiting for that moment.
     */
    private final Map<UUID, SpeechState> speech = new HashMap<>();
    /**
     * Keyed "uuid|ruleId" to the tick from which that rule may fire again for that entity.
     */
    private final Map<String, Long> ruleCooldowns = new HashMap<>();
    /**
     * Keyed "uuid|ruleId|lineIndex" to the tick from which that line may be chosen again.
     */
    private final Map<String, Long> lineCooldowns = new HashMap<>();
    /**
     * Tick at which the entity last caused damage; scan waits 60 ticks after it before a chasing
     * mob may switch to BLOCKED.
     */
    private final Map<UUID, Long> lastHit = new HashMap<>();
    /**
     * Active two-mob conversations, searched linearly by sessionFor; requestConversation refuses
     * entities already in one, so each entity belongs to at most one.
     */
    private final List<Session> sessions = new ArrayList<>();
    /**
     * Counts ServerTickEvent.Post calls, not level game time.
     */
    private long tick;
    /**
     * Caps debug speech logging at 40 lines for this engine instance.
     */
    private int diagnosticTriggers;

    @SubscribeEvent public void started(ServerStartedEvent event) { DialogueRules.load(); }

    @SubscribeEvent public void commands(RegisterCommandsEvent event) {
        // Adds "/blabby reload" for sources with permission level 2; passing true to sendSuccess
        // also informs other operators.
        event.getDispatcher().register(Commands.literal("blabby").requires(s -> s.hasPermission(2))
                .then(Commands.literal("reload").executes(c -> {
                    DialogueRules.load();
                    c.getSource().sendSuccess(() -> Component.literal("Blabby World rules reloaded"), true);
                    return 1;
                })));
    }

    /**
     * Pre runs before the damage is applied. The entity responsible for it records lastHit and may
     * say an ATTACK line about the victim.
     */
    @SubscribeEvent public void hurt(LivingDamageEvent.Pre event) {
        if (!(event.getEntity().level() instanceof ServerLevel)) return;
        Entity source = event.getSource().getEntity();
        if (source instanceof LivingEntity attacker) {
            lastHit.put(attacker.getUUID(), tick);
            select(DialogueRule.Trigger.ATTACK, attacker, event.getEntity()).ifPresent(c -> requestSingle(c, attacker));
        }
    }

    /**
     * Post with new damage above 0 means the hit really landed. The victim is passed as its own
     * listener, and HURT ignores distance anyway.
     */
    @SubscribeEvent public void damaged(LivingDamageEvent.Post event) {
        if (!(event.getEntity().level() instanceof ServerLevel) || event.getNewDamage() <= 0) return;
        LivingEntity victim = event.getEntity();
        select(DialogueRule.Trigger.HURT, victim, victim).ifPresent(c -> requestSingle(c, victim));
    }

    @SubscribeEvent public void died(LivingDeathEvent event) {
        // Spoken while the body is still in the level; play() lets DEATH lines through for it.
        if (!(event.getEntity().level() instanceof ServerLevel)) return;
        LivingEntity dying = event.getEntity();
        select(DialogueRule.Trigger.DEATH, dying, dying).ifPresent(c -> requestSingle(c, dying));
    }

    @SubscribeEvent public void serverTick(ServerTickEvent.Post event) {
        // The order matters: expired lines hand over to their queued successors before the scan
        // looks for new speech.
        tick++;
        updateSpeech();
        updateSessions();
        if (tick % BlabbyConfig.scanInterval() == 0 && event.getServer() != null)
            for (ServerLevel level : event.getServer().getAllLevels()) scan(level);
        // Every 1200 ticks, drops cooldowns that ended more than 2400 ticks ago; a missing key
        // reads as 0, so removal changes nothing. Example: an entry ending at 5000 survives the
        // check at 7200 and goes at 8400.
        if (tick % 1200 == 0) {
            ruleCooldowns.entrySet().removeIf(e -> e.getValue() + 2400 < tick);
            lineCooldowns.entrySet().removeIf(e -> e.getValue() + 2400 < tick);
        }
    }

    /**
     * Every live Mob enters the spatial grid, but only speakers allowed by DialogueRules.canSpeak
     * are shuffled. At most 160 of them are handled per level per scan, so the shuffle rotates who
     * gets a chance.
     */
    private void scan(ServerLevel level) {
        List<Mob> all = new ArrayList<>();
        List<Mob> speakers = new ArrayList<>();
        for (Entity entity : level.getAllEntities())
            if (entity instanceof Mob mob && mob.isAlive()) {
                all.add(mob);
                if (DialogueRules.canSpeak(mob)) speakers.add(mob);
            }
        Collections.shuffle(speakers);
        double range = BlabbyConfig.CONVERSATION_DISTANCE.get();
        // The cell edge is at least the conversation range, so any mob in range lies in the 3x3
        // cells around the speaker. Example: range 6.5 gives 7-block cells.
        int cell = Math.max(1, (int) Math.ceil(range));
        Map<Long, List<Mob>> spatial = new HashMap<>();
        for (Mob mob : all) spatial.computeIfAbsent(cellKey(mob, cell), k -> new ArrayList<>()).add(mob);
        for (int i = 0; i < Math.min(160, speakers.size()); i++) {
            Mob mob = speakers.get(i);
            // Mobs in a session are driven only by updateSessions.
            if (sessionFor(mob) != null) continue;
            // A mob with a target only says CHASE or BLOCKED. It says BLOCKED when it cannot see
            // the target and has not hit anything for over 60 ticks; a mob never seen hitting
            // counts as hitting at tick 0. A dead target yields nothing this scan.
            if (mob.getTarget() != null) {
                LivingEntity target = mob.getTarget();
                if (target.isAlive()) {
                    DialogueRule.Trigger trigger = !mob.hasLineOfSight(target) && tick - lastHit.getOrDefault(mob.getUUID(), 0L) > 60
                            ? DialogueRule.Trigger.BLOCKED : DialogueRule.Trigger.CHASE;
                    select(trigger, mob, target).ifPresent(c -> requestSingle(c, mob));
                }
                continue;
            }
            // better keeps its first argument on equal scores, so at a tie IDLE wins over WORK,
            // and either wins over MEET.
            Mob other = nearby(mob, spatial, cell, range).orElse(null);
            Candidate idle = select(DialogueRule.Trigger.IDLE, mob, mob).orElse(null);
            Candidate work = select(DialogueRule.Trigger.WORK, mob, mob).orElse(null);
            Candidate meet = other == null ? null : select(DialogueRule.Trigger.MEET, mob, other).orElse(null);
            // Example: IDLE 20, WORK 25 and MEET 25 give WORK.
            Candidate best = better(better(idle, work), meet);
            if (best != null) {
                if (best.rule.trigger == DialogueRule.Trigger.MEET) requestConversation(best, mob, other);
                else requestSingle(best, mob);
            }
        }
    }

    /**
     * Searches the 3x3 cells around the mob for the closest other live Mob within range that has
     * no target and no session. The partner need not be a speaker; select later checks whether it
     * matches the rule's listener. Cells ignore height, but distanceToSqr includes it.
     */
    private Optional<Mob> nearby(Mob mob, Map<Long, List<Mob>> spatial, int cell, double range) {
        int cx = Math.floorDiv(mob.getBlockX(), cell), cz = Math.floorDiv(mob.getBlockZ(), cell);
        double limit = range * range;
        double best = Double.MAX_VALUE;
        Mob found = null;
        for (int x = cx - 1; x <= cx + 1; x++)
            for (int z = cz - 1; z <= cz + 1; z++)
                for (Mob other : spatial.getOrDefault(cellKey(x, z), List.of())) {
                    if (other == mob || !other.isAlive() || other.getTarget() != null || sessionFor(other) != null) continue;
                    double d = mob.distanceToSqr(other);
                    if (d <= limit && d < best) { best = d; found = other; }
                }
        return Optional.ofNullable(found);
    }

    /**
     * Rules without a line eligible now (bonus -1) are excluded, and a rule scores with its best
     * eligible line. WORK needs a working MineColonies citizen. ATTACK and HURT ignore
     * distance, MEET uses the global conversation distance, and the other triggers use the rule's
     * own distance. On equal scores, the rule with the greatest id wins, and a null id sorts as
     * empty.
     */
    private Optional<Candidate> select(DialogueRule.Trigger trigger, LivingEntity a, LivingEntity b) {
        // For MEET, && binds tighter than ||, so only MEET also requires a listener match and a
        // rule in conversation state IDLE. The score is the trigger's base score plus the best
        // usable line bonus plus the priority. Example: priority 5 with a DAY line by day (10)
        // scores base + 15. IDLE, WORK and DEATH pass the speaker as listener, so their distance
        // is 0 and only CHASE and BLOCKED really test the rule's distance.
        return DialogueRules.all().stream()
                .filter(r -> r.enabled && !r.lines.isEmpty())
                .filter(r -> r.matchesSpeaker(a) && (trigger != DialogueRule.Trigger.MEET || r.matchesListener(b)
                        && r.conversationState == DialogueRule.ConversationState.IDLE))
                .filter(r -> bestBonus(r, trigger, a) >= 0)
                .filter(r -> trigger != DialogueRule.Trigger.WORK || MineColoniesCompat.workStatus(a, r.workJob).matches())
                .filter(r -> trigger == DialogueRule.Trigger.ATTACK || trigger == DialogueRule.Trigger.HURT
                        || a.distanceToSqr(b) <= Math.pow(trigger == DialogueRule.Trigger.MEET ? BlabbyConfig.CONVERSATION_DISTANCE.get() : r.distance, 2))
                .map(r -> new Candidate(r, DialogueRuntimePolicy.baseScore(trigger) + bestBonus(r, trigger, a) + r.priority, trigger))
                .max(Comparator.comparingInt(Candidate::score).thenComparing(c -> c.rule.id == null ? "" : c.rule.id));
    }

    /**
     * Checks run cheapest first: rule cooldown, then the chance roll against Math.random(), then a
     * line off cooldown. Only after that does it consider the entity's session or current line.
     */
    private void requestSingle(Candidate candidate, LivingEntity entity) {
        DialogueRule rule = candidate.rule;
        if (onRuleCooldown(entity, rule) || !DialogueRuntimePolicy.passesChance(rule.chance, Math.random())) return;
        LineChoice choice = chooseLine(entity, rule, candidate.trigger);
        if (choice == null) return;
        Session session = sessionFor(entity);
        if (session != null) {
            // A request that does not outrank the session by DialogueRuntimePolicy.shouldInterrupt
            // is dropped; one that does ends the conversation for both mobs.
            if (!DialogueRuntimePolicy.shouldInterrupt(session.score, candidate.score)) return;
            cancelSession(session);
        }
        Pending pending = new Pending(entity, rule, choice.index, choice.line, candidate.score, candidate.trigger);
        SpeechState state = speech.get(entity.getUUID());
        if (state != null && state.until > tick) {
            if (DialogueRuntimePolicy.shouldInterrupt(state.score, candidate.score)) play(pending);
            else if (state.pending == null || candidate.score > state.pending.score) state.pending = pending;
            return;
        }
        play(pending);
    }

    private void requestConversation(Candidate candidate, LivingEntity a, LivingEntity b) {
        // The rule cooldown is checked only for a but set for both mobs below.
        if (a == null || b == null || sessionFor(a) != null || sessionFor(b) != null || onRuleCooldown(a, candidate.rule)
                || !DialogueRuntimePolicy.passesChance(candidate.rule.chance, Math.random())) return;
        // Either mob showing or in anything scoring at least as high blocks the conversation.
        if (activeScore(a) >= candidate.score || activeScore(b) >= candidate.score) return;
        // 256 is 16 squared: counts sessions whose first mob is within 16 blocks of a.
        long nearby = sessions.stream().filter(s -> s.a.distanceToSqr(a) < 256).count();
        if (nearby >= BlabbyConfig.maxNearbyConversations()) return;
        // Dropping the speech state also discards any queued line, and clear() blanks both bubbles
        // on clients.
        speech.remove(a.getUUID()); speech.remove(b.getUUID()); clear(a); clear(b);
        // The first line is due 4 ticks after the bubbles are cleared.
        Session session = new Session(candidate.rule, a, b, candidate.score, tick + 4);
        sessions.add(session); setRuleCooldown(a, candidate.rule); setRuleCooldown(b, candidate.rule);
    }

    private void play(Pending pending) {
        LivingEntity entity = pending.entity;
        // A dead entity speaks only DEATH lines.
        if (!entity.isAlive() && pending.trigger != DialogueRule.Trigger.DEATH) return;
        int duration = DialogueRuntimePolicy.displayTicks(pending.line.text, pending.line.durationTicks);
        speak(entity, pending.line.text, pending.rule, pending.score, duration);
        if (BlabbyConfig.PLAY_MOB_SOUNDS.get() && pending.rule.sound == DialogueRule.SoundMode.AUTO && entity instanceof Mob mob)
            mob.playAmbientSound();
        // The repeat cooldown comes from the line's speed, not from how long it is displayed; the
        // rule's own cooldown starts too.
        lineCooldowns.put(lineKey(entity, pending.rule, pending.index), tick + speedTicks(pending.line));
        setRuleCooldown(entity, pending.rule);
        // The new state has no pending line, so a line queued behind an interrupted one is lost.
        speech.put(entity.getUUID(), new SpeechState(pending.score, tick + duration, null));
    }

    /**
     * Ready lines are collected and played after iterating, because play() puts into speech, and a
     * HashMap changed mid-iteration throws ConcurrentModificationException.
     */
    private void updateSpeech() {
        Iterator<Map.Entry<UUID, SpeechState>> it = speech.entrySet().iterator();
        List<Pending> ready = new ArrayList<>();
        while (it.hasNext()) {
            SpeechState state = it.next().getValue();
            if (state.until <= tick) {
                if (state.pending != null) ready.add(state.pending);
                it.remove();
            }
        }
        ready.forEach(this::play);
    }

    /**
     * A session ends silently when either mob dies, targets something, or moves beyond
     * breakDistance. While it lasts, both mobs stop navigating and face each other every tick.
     */
    private void updateSessions() {
        Iterator<Session> it = sessions.iterator();
        while (it.hasNext()) {
            Session s = it.next();
            if (!s.a.isAlive() || !s.b.isAlive() || s.a.distanceToSqr(s.b) > Math.pow(BlabbyConfig.breakDistance(), 2) || targeted(s.a) || targeted(s.b)) {
                it.remove(); continue;
            }
            if (s.a instanceof Mob ma) ma.getNavigation().stop();
            if (s.b instanceof Mob mb) mb.getNavigation().stop();
            if (s.a instanceof Mob ma) ma.getLookControl().setLookAt(s.b, 30, ma.getMaxHeadXRot());
            if (s.b instanceof Mob mb) mb.getLookControl().setLookAt(s.a, 30, mb.getMaxHeadXRot());
            if (tick < s.nextTick) continue;
            // The session ends on the first due tick after its last line, that is, after the last
            // gap.
            if (s.index >= s.rule.lines.size()) { it.remove(); continue; }
            DialogueRule.Line line = s.rule.lines.get(s.index++);
            // Speaker "B" in any case is the listener; any other value is the first mob.
            LivingEntity speaker = "B".equalsIgnoreCase(line.speaker) ? s.b : s.a;
            // A line that may not be said now (off, blank, or out of its time or weather) is skipped.
            if (lineBonus(s.rule, line, s.rule.trigger, speaker) < 0) continue;
            int duration = DialogueRuntimePolicy.displayTicks(line.text, line.durationTicks);
            speak(speaker, line.text, s.rule, s.score, duration);
            if (BlabbyConfig.PLAY_MOB_SOUNDS.get() && s.rule.sound == DialogueRule.SoundMode.AUTO && speaker instanceof Mob mob)
                mob.playAmbientSound();
            // The gap is the display time plus the rule's reply delay, from min to max ticks.
            s.nextTick = tick + duration + s.rule.replyDelayMinTicks + ThreadLocalRandom.current().nextInt(s.rule.replyDelayMaxTicks - s.rule.replyDelayMinTicks + 1);
        }
    }

    /**
     * Blank text sends nothing. The packet goes to players tracking the entity, and to the entity
     * itself if it is a player. It carries the rule's display range and wall mode for the client.
     */
    private void speak(LivingEntity entity, String text, DialogueRule rule, int score, int duration) {
        if (text == null || text.isBlank()) return;
        // The counter only advances while debug logging is on, so these are the first 40 lines
        // spoken with it enabled.
        if (BlabbyConfig.DEBUG_LOGGING.get() && diagnosticTriggers++ < 40)
            BlabbyWorld.LOGGER.info("Blabby speech: rule={}, trigger={}, score={}, entity={}, text={}",
                    rule.id, rule.trigger, score, entity.getType(), text);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new SpeechPacket(entity.getId(), text, duration, rule.displayRange, rule.throughWalls, score));
    }

    /**
     * Picks uniformly among lines usable now and off their per-entity cooldown. It returns null
     * when none qualify, and the index is the line's position in rule.lines, which keys its
     * cooldown.
     */
    private LineChoice chooseLine(LivingEntity entity, DialogueRule rule, DialogueRule.Trigger trigger) {
        List<Integer> eligible = new ArrayList<>();
        for (int i = 0; i < rule.lines.size(); i++) {
            DialogueRule.Line line = rule.lines.get(i);
            if (lineBonus(rule, line, trigger, entity) < 0) continue;
            if (lineCooldowns.getOrDefault(lineKey(entity, rule, i), 0L) <= tick) eligible.add(i);
        }
        if (eligible.isEmpty()) return null;
        int index = eligible.get(ThreadLocalRandom.current().nextInt(eligible.size()));
        return new LineChoice(index, rule.lines.get(index));
    }

    private int activeScore(LivingEntity e) {
        Session s = sessionFor(e); if (s != null) return s.score;
        // Integer.MIN_VALUE for an entity doing nothing, so any candidate outranks it.
        SpeechState state = speech.get(e.getUUID()); return state != null && state.until > tick ? state.score : Integer.MIN_VALUE;
    }

    private Session sessionFor(LivingEntity e) {
        // Compares by identity, not UUID.
        for (Session s : sessions) if (s.a == e || s.b == e) return s;
        return null;
    }

    /**
     * Removes the session and sends empty packets to blank both mobs' bubbles.
     */
    private void cancelSession(Session session) { sessions.remove(session); clear(session.a); clear(session.b); }
    private boolean onRuleCooldown(LivingEntity e, DialogueRule r) { return ruleCooldowns.getOrDefault(ruleKey(e, r), 0L) > tick; }
    /**
     * A negative cooldown counts as 0, so the rule may fire again on the same tick.
     */
    private void setRuleCooldown(LivingEntity e, DialogueRule r) { ruleCooldowns.put(ruleKey(e, r), tick + Math.max(0, r.cooldownTicks)); }

    private static Candidate better(Candidate a, Candidate b) { return a == null ? b : b == null || a.score >= b.score ? a : b; }

    private static int bestBonus(DialogueRule r, DialogueRule.Trigger trigger, LivingEntity e) {
        // -1 when the rule has no lines or none usable now.
        return r.lines.stream().mapToInt(line -> lineBonus(r, line, trigger, e)).max().orElse(-1);
    }

    /**
     * -1 unless the line is enabled, of this trigger, not blank, and its time and weather hold now;
     * otherwise the sum of both bonuses.
     */
    private static int lineBonus(DialogueRule r, DialogueRule.Line line, DialogueRule.Trigger trigger, LivingEntity e) {
        if (!r.enabledFor(line) || r.triggerFor(line) != trigger || line.text == null || line.text.isBlank()) return -1;
        int time = phaseBonus(DialogueRule.Phase.valueOf(r.timeFor(line).name()), e);
        int weather = phaseBonus(DialogueRule.Phase.valueOf(r.weatherFor(line).name()), e);
        // Example: a DAY time with RAIN weather during daytime rain gives 10 + 20 = 30.
        return time < 0 || weather < 0 ? -1 : time + weather;
    }

    /**
     * ANY or null gives 0, and a mismatch gives -1. A matching DAY or NIGHT gives 10, THUNDER
     * gives 30, and SNOW or RAIN gives 20. SNOW needs rain where the biome's precipitation at the
     * entity's block is snow. RAIN needs rain that is neither snow there nor thunder.
     */
    private static int phaseBonus(DialogueRule.Phase p, LivingEntity e) {
        if (p == null || p == DialogueRule.Phase.ANY) return 0; boolean day = e.level().isDay();
        if (p == DialogueRule.Phase.DAY) return day ? 10 : -1;
        if (p == DialogueRule.Phase.NIGHT) return day ? -1 : 10;
        if (p == DialogueRule.Phase.THUNDER) return e.level().isThundering() ? 30 : -1;
        if (!e.level().isRaining()) return -1; boolean snow = e.level().getBiome(e.blockPosition()).value().getPrecipitationAt(e.blockPosition()) == Biome.Precipitation.SNOW;
        return p == DialogueRule.Phase.SNOW ? (snow ? 20 : -1) : p == DialogueRule.Phase.RAIN ? (!snow && !e.level().isThundering() ? 20 : -1) : -1;
    }

    private static double clampChance(double chance) { return Math.max(0.0, Math.min(1.0, chance)); }
    // Display time in milliseconds, converted to 50 ms ticks and rounded up.
    private static int displayTicks(String text) { return Math.max(20, ((text == null ? 0 : text.length()) * 38 + 1800 + 900 + 49) / 50); }
    /**
     * Ticks before the same entity may repeat the line: SLOW 200, MEDIUM 100, FAST 20, with null
     * treated as MEDIUM.
     */
    private static int speedTicks(DialogueRule.Line line) { return (line.speed == null ? DialogueRule.TextSpeed.MEDIUM : line.speed).ticks(); }
    /**
     * Rules sharing an id share cooldowns for the same entity.
     */
    private static String ruleKey(LivingEntity e, DialogueRule r) { return e.getUUID() + "|" + r.id; }
    private static String lineKey(LivingEntity e, DialogueRule r, int i) { return ruleKey(e, r) + "|" + i; }
    private static boolean targeted(LivingEntity e) { return e instanceof Mob mob && mob.getTarget() != null; }
    /**
     * Empty text with zero duration and the highest possible score.
     */
    private static void clear(LivingEntity entity) { PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new SpeechPacket(entity.getId(), "", 0, 0, DialogueRule.WallMode.NEVER, Integer.MAX_VALUE)); }
    private static long cellKey(Mob mob, int size) { return cellKey(Math.floorDiv(mob.getBlockX(), size), Math.floorDiv(mob.getBlockZ(), size)); }
    /**
     * Puts x in the high 32 bits and z in the low 32. Masking z stops a negative z from
     * sign-extending over x: x=1, z=-1 gives 0x00000001FFFFFFFF.
     */
    private static long cellKey(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }
    /**
     * Pending keeps everything play() needs, so a queued line can play ticks later without a new
     * selection.
     */
    private record Candidate(DialogueRule rule, int score, DialogueRule.Trigger trigger) {} private record LineChoice(int index, DialogueRule.Line line) {} private record Pending(LivingEntity entity, DialogueRule rule, int index, DialogueRule.Line line, int score, DialogueRule.Trigger trigger) {}
    /**
     * Only pending is mutable, so requestSingle can swap in a better queued line.
     */
    private static final class SpeechState { final int score; final long until; Pending pending; SpeechState(int score, long until, Pending pending) { this.score = score; this.until = until; this.pending = pending; } }
    /**
     * index is the next line to try; nextTick is the earliest tick it may be spoken.
     */
    private static final class Session { final DialogueRule rule; final LivingEntity a; final LivingEntity b; final int score; int index; long nextTick; Session(DialogueRule r, LivingEntity a, LivingEntity b, int score, long next) { this.rule = r; this.a = a; this.b = b; this.score = score; this.nextTick = next; } }
}

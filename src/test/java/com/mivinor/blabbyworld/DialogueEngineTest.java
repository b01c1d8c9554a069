/*
 * Checks which mob speaks which line and when, by driving the shared game through GameHarness and
 * reading the speech packets the server sends to the client. A static block swaps the client's
 * registered speech handler for one that first records each packet in SENT, so every test sees the
 * packets in the order they were sent. Each test builds rules with rule(), stores them with
 * load(), which resets the world and empties SENT, then spawns, ticks, hurts or moves mobs and
 * compares said() or saidBy() with the expected texts. All tests share one world, one clock and
 * one SENT list.
 */
package com.mivinor.blabbyworld;

import static com.mivinor.blabbyworld.GameHarness.level;
import static com.mivinor.blabbyworld.GameHarness.spawn;
import static com.mivinor.blabbyworld.GameHarness.tick;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.mivinor.blabbyworld.network.SpeechPacket;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Who says what, read from the speech packets the engine sends to the client. */
class DialogueEngineTest {
    /**
     * Packets in the order the client handler received them, including the blank ones that clear a
     * bubble, which said() and saidBy() drop; shared by every test and emptied by load().
     */
    private static final List<SpeechPacket> SENT = new ArrayList<>();

    static {
        // Records every speech packet on its way to the client's own handler, which still gets it.
        level();
        // The level() call above makes GameHarness start the game first, so the network registry
        // is set up before its map is read. Any reflective failure is rethrown as
        // IllegalStateException, which fails loading this class and with it every test here.
        try {
            Field field = NetworkRegistry.class.getDeclaredField("TO_CLIENT");
            field.setAccessible(true);
            @SuppressWarnings("unchecked") Map<Object, Object> handlers = (Map<Object, Object>) field.get(null);
            // The registration stored under the speech packet's id; its replacement goes under the
            // same key, so later sends reach the recording handler.
            Object registration = handlers.get(SpeechPacket.TYPE.id());
            // The first declared constructor is called below with the codec and then the handler,
            // so it must take them in that order.
            Constructor<?> make = registration.getClass().getDeclaredConstructors()[0];
            make.setAccessible(true);
            var codec = registration.getClass().getDeclaredMethod("codec");
            var handler = registration.getClass().getDeclaredMethod("handler");
            codec.setAccessible(true);
            handler.setAccessible(true);
            @SuppressWarnings("unchecked") IPayloadHandler<SpeechPacket> client = (IPayloadHandler<SpeechPacket>) handler.invoke(registration);
            // The packet is recorded before the client handles it, so it is kept even if handling
            // throws, and the client still gets every packet and draws its bubbles.
            IPayloadHandler<SpeechPacket> recording = (packet, context) -> { SENT.add(packet); client.handle(packet, context); };
            handlers.put(SpeechPacket.TYPE.id(), make.newInstance(codec.invoke(registration), recording));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A chance 1 rule of the speaker type for itself with no rule cooldown, its lines spoken by A, each shown 20 ticks. */
    private static DialogueRule rule(DialogueRule.Trigger trigger, String speaker, String... texts) {
        DialogueRule rule = new DialogueRule();
        rule.trigger = trigger;
        rule.cooldownTicks = 0;
        // Speaker and listener are the same type, so a MEET rule built here pairs two mobs of one
        // type, as the villager conversations below need.
        rule.speaker = rule.listener = speaker;
        for (String text : texts) {
            // Every line starts with speaker label A; tests set B on a line to make the other mob
            // of the pair say it.
            DialogueRule.Line line = new DialogueRule.Line("A", text);
            // These 20 ticks, plus a 30-tick reply delay, give the 50-tick spacing the
            // conversation test measures.
            line.durationTicks = 20;
            rule.lines.add(line);
        }
        return rule;
    }

    /**
     * reset writes this JSON to the rules file and loads it after removing every non-player entity
     * and turning built-ins off; SENT is emptied afterwards, so packets from earlier tests or from
     * the reset itself are not counted.
     */
    private static void load(DialogueRule... rules) throws Exception {
        GameHarness.reset(new Gson().toJson(rules));
        SENT.clear();
    }

    /** Texts spoken (clearing packets left out), oldest first. */
    private static List<String> said() {
        // A blank text is the packet that clears a bubble, so only spoken lines are kept.
        return SENT.stream().filter(p -> !p.text().isBlank()).map(SpeechPacket::text).toList();
    }

    private static List<String> saidBy(Entity entity) {
        // Same as said(), limited to packets carrying this entity's id.
        return SENT.stream().filter(p -> !p.text().isBlank() && p.entityId() == entity.getId()).map(SpeechPacket::text).toList();
    }

    /**
     * With chance 1 and no cooldown, the pig speaks its IDLE line exactly once within 20 ticks.
     */
    @Test
    void idleMobSaysALine() throws Exception {
        load(rule(DialogueRule.Trigger.IDLE, "minecraft:pig", "Oink"));
        Pig pig = spawn(EntityType.PIG, 3, 0);
        tick(20);
        assertEquals(List.of("Oink"), saidBy(pig));
    }

    /**
     * HURT and ATTACK lines are sent within the hurt and hit calls themselves, with no ticks
     * between, so said() right after the first hurt holds only the villager's line. The villager
     * rule's cooldown is 100: a hurt after 40 ticks adds nothing, while one after 40 + 70 = 110
     * ticks says Ouch again.
     */
    @Test
    void hurtMobAndHittingMobSpeak() throws Exception {
        DialogueRule hurt = rule(DialogueRule.Trigger.HURT, "minecraft:villager", "Ouch");
        hurt.lines.get(0).speed = DialogueRule.TextSpeed.FAST;
        hurt.cooldownTicks = 100;
        load(hurt, rule(DialogueRule.Trigger.ATTACK, "minecraft:zombie", "Take that"));
        Villager villager = spawn(EntityType.VILLAGER, 2, 0);
        Zombie zombie = spawn(EntityType.ZOMBIE, -2, 0);
        villager.hurt(villager.damageSources().generic(), 1.0F);
        assertEquals(List.of("Ouch"), said());
        // The zombie's hit hurts the villager too, but that falls within the rule cooldown, so
        // only the zombie's line comes from it.
        zombie.doHurtTarget(villager);
        assertEquals(List.of("Take that"), saidBy(zombie));
        // The line may come again after 20 ticks, the rule only after its 100.
        tick(40);
        villager.hurt(villager.damageSources().generic(), 1.0F);
        // Still one Ouch: both the zombie's hit and this hurt fall within the 100 ticks.
        assertEquals(List.of("Ouch"), saidBy(villager));
        tick(70);
        villager.hurt(villager.damageSources().generic(), 1.0F);
        assertEquals(List.of("Ouch", "Ouch"), saidBy(villager));
    }

    /**
     * The wall is built only after the chase line is heard, and finally removes it, so later tests
     * in the shared world find open ground even if an assertion fails.
     */
    @Test
    void chaserSaysChaseThenBlockedBehindAWallSixtyTicksAfterItsLastHit() throws Exception {
        DialogueRule chase = rule(DialogueRule.Trigger.CHASE, "minecraft:zombie", "Grr"), blocked = rule(DialogueRule.Trigger.BLOCKED, "minecraft:zombie", "Let me through");
        chase.lines.get(0).speed = blocked.lines.get(0).speed = DialogueRule.TextSpeed.FAST;
        load(chase, blocked);
        Zombie zombie = spawn(EntityType.ZOMBIE, 2, 0);
        Villager villager = spawn(EntityType.VILLAGER, -2, 0);
        zombie.setTarget(villager);
        tick(20);
        assertEquals(List.of("Grr"), said());
        try {
            for (int y = 0; y < 3; y++) level().setSolid(new BlockPos(0, y, 0), true);
            // The hit sets the moment the sixty ticks count from; SENT is emptied after it so only
            // later lines count.
            zombie.doHurtTarget(villager);
            SENT.clear();
            // At 40 ticks after the hit the zombie still chases and has not said the blocked line;
            // by 80 it has, bracketing the 60 in the test's name.
            tick(40);
            assertTrue(said().contains("Grr"));
            assertFalse(said().contains("Let me through"));
            tick(40);
            assertTrue(said().contains("Let me through"));
        } finally {
            for (int y = 0; y < 3; y++) level().setSolid(new BlockPos(0, y, 0), false);
        }
    }

    /**
     * Lines spoken A, B, A with the fourth disabled, so one conversation says three; the fixed
     * 30-tick reply delay makes the spacing exact, and the 1000-tick cooldown keeps the pair from
     * starting again within the runs below.
     */
    private static DialogueRule meet() {
        DialogueRule rule = rule(DialogueRule.Trigger.MEET, "minecraft:villager", "Hello", "Hi", "Bye", "Unsaid");
        rule.lines.get(1).speaker = "B";
        rule.lines.get(3).enabled = false;
        rule.replyDelayMinTicks = rule.replyDelayMaxTicks = 30;
        rule.cooldownTicks = 1000;
        return rule;
    }

    /**
     * Villager a is sent walking away before the meeting; by tick 100 it must have stopped and
     * each villager must look at the other. The loop records in at the tick at which each new line
     * first appears, and each gap is 20 ticks shown plus 30 of reply delay, 50 in all.
     */
    @Test
    void twoMobsHoldAConversationStandingAndFacingThenRestOnTheRuleCooldown() throws Exception {
        load(meet());
        Villager a = spawn(EntityType.VILLAGER, 2, 0), b = spawn(EntityType.VILLAGER, 4, 0);
        a.getNavigation().moveTo(20, 0, 20, 1.0);
        List<Integer> at = new ArrayList<>();
        for (int t = 0; t < 300; t++) {
            tick(1);
            if (said().size() > at.size()) at.add(t);
            if (t == 100) {
                assertFalse(a.getNavigation().isInProgress());
                assertSame(b, a.getLookControl().getWantedEntity());
                assertSame(a, b.getLookControl().getWantedEntity());
            }
        }
        assertEquals(List.of("Hello", "Hi", "Bye"), said());
        List<Integer> speakers = SENT.stream().filter(p -> !p.text().isBlank()).map(SpeechPacket::entityId).toList();
        assertNotEquals(speakers.get(0), speakers.get(1));
        assertEquals(speakers.get(0), speakers.get(2));
        assertEquals(List.of(50, 50), List.of(at.get(1) - at.get(0), at.get(2) - at.get(1)));
    }

    /**
     * Once the first line is out, b is moved 10 blocks along x; the next 100 ticks would cover two
     * 50-tick reply gaps, yet nothing more is said.
     */
    @Test
    void conversationEndsWhenThePairParts() throws Exception {
        load(meet());
        spawn(EntityType.VILLAGER, 2, 0);
        Villager b = spawn(EntityType.VILLAGER, 4, 0);
        while (said().isEmpty()) tick(1);
        b.setPos(b.getX() + 10, b.getY(), b.getZ());
        tick(100);
        assertEquals(List.of("Hello"), said());
    }

    /**
     * Run once at day time 1000 and once at 13000, reloading each time because load() sets the
     * time back to 1000. At 1000 the NIGHT line is passed over and the conversation goes from Nice
     * day straight to Bye; at 13000 all three are said.
     */
    @Test
    void conversationSkipsLinesOutOfTheirTime() throws Exception {
        for (long time : new long[] {1000, 13000}) {
            DialogueRule rule = rule(DialogueRule.Trigger.MEET, "minecraft:villager", "Nice day", "Nice night", "Bye");
            rule.lines.get(1).speaker = "B";
            rule.lines.get(1).time = DialogueRule.TimeCondition.NIGHT;
            rule.cooldownTicks = 1000;
            load(rule);
            level().setDayTime(time);
            spawn(EntityType.VILLAGER, 2, 0);
            spawn(EntityType.VILLAGER, 4, 0);
            tick(200);
            assertEquals(time == 1000 ? List.of("Nice day", "Bye") : List.of("Nice day", "Nice night", "Bye"), said());
        }
    }

    /**
     * The DEATH line is sent within kill() itself, and the level still finds the same pig by its
     * id afterwards.
     */
    @Test
    void dyingMobSaysADeathLineWhileItsBodyIsThere() throws Exception {
        load(rule(DialogueRule.Trigger.DEATH, "minecraft:pig", "Farewell"));
        Pig pig = spawn(EntityType.PIG, 3, 0);
        pig.kill();
        assertEquals(List.of("Farewell"), saidBy(pig));
        assertSame(pig, level().getEntity(pig.getId()));
    }

    /**
     * install registers the citizen type first. Of three citizens only farmer has both the rule's
     * job and the WORK state: resting has the job but stays out of WORK, builder works at another
     * job, and neither speaks.
     */
    @Test
    void workingCitizenSaysWorkLinesOfItsJob() throws Exception {
        EntityType<EntityCitizen> type = EntityCitizen.install();
        DialogueRule work = rule(DialogueRule.Trigger.WORK, "minecolonies:citizen", "Planting");
        work.workJob = "minecolonies:farmer";
        load(work);
        EntityCitizen farmer = spawn(type, 3, 0), builder = spawn(type, -3, 0), resting = spawn(type, 0, 3);
        farmer.setJob("minecolonies:farmer");
        resting.setJob("minecolonies:farmer");
        builder.setJob("minecolonies:builder");
        farmer.getCitizenAI().setState(EntityCitizen.CitizenAIState.WORK);
        builder.getCitizenAI().setState(EntityCitizen.CitizenAIState.WORK);
        tick(20);
        assertEquals(List.of("Planting"), said());
        assertEquals(List.of("Planting"), saidBy(farmer));
    }

    /**
     * The rule's own trigger is IDLE, but each line names its own trigger: idle ticks say only
     * Hmm, and the hurt says only Ouch.
     */
    @Test
    void mergedRuleSpeaksOnlyTheLinesOfTheTrigger() throws Exception {
        DialogueRule merged = rule(DialogueRule.Trigger.IDLE, "minecraft:pig", "Hmm", "Ouch");
        merged.lines.get(0).trigger = DialogueRule.Trigger.IDLE;
        merged.lines.get(1).trigger = DialogueRule.Trigger.HURT;
        load(merged);
        Pig pig = spawn(EntityType.PIG, 3, 0);
        tick(20);
        assertEquals(List.of("Hmm"), said());
        pig.hurt(pig.damageSources().generic(), 1.0F);
        assertEquals(List.of("Hmm", "Ouch"), said());
    }

    /**
     * The disabled line never speaks; the DAY line stays silent through 40 ticks at 13000 and
     * speaks within 20 ticks once the time is 1000.
     */
    @Test
    void disabledLineAndDayLineAtNightStaySilent() throws Exception {
        DialogueRule rule = rule(DialogueRule.Trigger.IDLE, "minecraft:pig", "Off", "Sunny");
        rule.lines.get(0).enabled = false;
        rule.lines.get(1).time = DialogueRule.TimeCondition.DAY;
        load(rule);
        spawn(EntityType.PIG, 3, 0);
        level().setDayTime(13000);
        tick(40);
        assertEquals(List.of(), said());
        level().setDayTime(1000);
        tick(20);
        assertEquals(List.of("Sunny"), said());
    }

    /**
     * The speakerName rule needs that exact name: Bobby, whose name begins with Bob, gets only the
     * tagged rule's line. The NBT rule needs the chatty tag, and plain, carrying another tag, says
     * nothing.
     */
    @Test
    void specialMatchesKeepOutMobsThatDoNotMatch() throws Exception {
        DialogueRule named = rule(DialogueRule.Trigger.IDLE, "minecraft:pig", "I am Bob"), tagged = rule(DialogueRule.Trigger.IDLE, "minecraft:pig", "Tagged");
        named.speakerName = "Bob";
        tagged.speakerNbt = "{Tags:[\"chatty\"]}";
        load(named, tagged);
        Pig bob = spawn(EntityType.PIG, 3, 0), chatty = spawn(EntityType.PIG, -3, 0), plain = spawn(EntityType.PIG, 0, 3);
        bob.setCustomName(Component.literal("Bob"));
        chatty.setCustomName(Component.literal("Bobby"));
        chatty.addTag("chatty");
        plain.addTag("quiet");
        tick(20);
        assertEquals(List.of("I am Bob"), saidBy(bob));
        assertEquals(List.of("Tagged"), saidBy(chatty));
        assertEquals(List.of(), saidBy(plain));
    }

    @Test
    void higherScoreInterruptsAndEqualScoreWaits() throws Exception {
        DialogueRule idle = rule(DialogueRule.Trigger.IDLE, "minecraft:pig", "Hmm"), hurt = rule(DialogueRule.Trigger.HURT, "minecraft:pig", "Ouch", "Eek");
        idle.lines.get(0).durationTicks = 200;
        hurt.lines.forEach(line -> line.durationTicks = 40);
        load(idle, hurt);
        Pig pig = spawn(EntityType.PIG, 3, 0);
        tick(20);
        pig.hurt(pig.damageSources().generic(), 1.0F);
        assertEquals(2, said().size());
        pig.hurt(pig.damageSources().generic(), 1.0F);
        assertEquals(2, said().size());
        tick(39);
        assertEquals(2, said().size());
        tick(1);
        assertEquals("Hmm", said().get(0));
        assertEquals(Set.of("Ouch", "Eek"), Set.copyOf(said().subList(1, 3)));
    }

    /**
     * Mob sounds are switched on for the 20 ticks and put back in finally, since the setting is
     * shared with later tests. Both mobs speak, but only the cow, whose rule leaves sound unset,
     * plays an ambient sound.
     */
    @Test
    void soundModeNonePlaysNoMobSound() throws Exception {
        DialogueRule quiet = rule(DialogueRule.Trigger.IDLE, "minecraft:pig", "Shh"), loud = rule(DialogueRule.Trigger.IDLE, "minecraft:cow", "Moo");
        quiet.sound = DialogueRule.SoundMode.NONE;
        load(quiet, loud);
        Mob pig = spawn(EntityType.PIG, 3, 0), cow = spawn(EntityType.COW, -3, 0);
        boolean sounds = BlabbyConfig.PLAY_MOB_SOUNDS.get();
        BlabbyConfig.PLAY_MOB_SOUNDS.set(true);
        try {
            tick(20);
        } finally {
            BlabbyConfig.PLAY_MOB_SOUNDS.set(sounds);
        }
        assertEquals(List.of("Shh"), saidBy(pig));
        assertEquals(List.of("Moo"), saidBy(cow));
        assertEquals(List.of(0, 1), List.of(pig.getAmbientSoundPlays(), cow.getAmbientSoundPlays()));
    }
}

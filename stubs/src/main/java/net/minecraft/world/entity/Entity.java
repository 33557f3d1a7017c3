// Stand-in for Minecraft 1.20.1 (host): anything that exists in a level with a position, saved as NBT.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.INBTSerializable;

/**
 * Keeps position, motion, rotation and a few flags and saves them as NBT, without the movement,
 * collision or base ticking that the game's entity runs.
 */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    public float f_19789_;
    public int f_19802_;
    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean invulnerable;
    private int portalCooldown;
    private boolean removed;
    private CompoundTag persistentData;
    private final Map<String, INBTSerializable<CompoundTag>> capabilities = new LinkedHashMap<>();
    private CompoundTag forgeCaps = new CompoundTag();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274446_(m_20182_());
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double dx, double dy, double dz) {
        this.deltaMovement = new Vec3(dx, dy, dz);
    }

    public double m_20275_(double px, double py, double pz) {
        return m_20182_().m_82531_(px, py, pz);
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_20091_() {
        this.portalCooldown = 300;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public void m_146870_() {
        removed = true;
        if (level != null) {
            level.removeEntity(this);
        }
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6084_() {
        return !removed;
    }

    public void m_6021_(double nx, double ny, double nz) {
        m_7678_(nx, ny, nz, yRot, xRot);
    }

    public void m_7678_(double nx, double ny, double nz, float yaw, float pitch) {
        this.x = nx;
        this.y = ny;
        this.z = nz;
        this.yRot = yaw;
        this.xRot = pitch;
    }

    /**
     * Players here get one size for every pose, while the game gives them smaller boxes when
     * crouching, swimming or sleeping.
     */
    public EntityDimensions m_6972_(Pose pose) {
        return type.m_20680_();
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** Forge attaches capabilities when an entity is made; here at first use, reading what was saved under its key. */
    @SuppressWarnings("unchecked")
    public <T extends INBTSerializable<CompoundTag>> T capability(String key, Supplier<T> create) {
        return (T) capabilities.computeIfAbsent(key, ignored -> {
            T capability = create.get();
            capability.deserializeNBT(forgeCaps.m_128469_(key));
            return capability;
        });
    }

    public boolean m_20223_(CompoundTag tag) {
        if (removed || !type.m_142225_().isInstance(this) || type == EntityType.f_20532_) {
            return false;
        }
        tag.m_128359_("id", BuiltInRegistries.f_256780_.m_7981_(type).toString());
        m_20240_(tag);
        return true;
    }

    /**
     * Writes fewer keys than the game, which also saves air, fire, on-ground state, custom name,
     * tags and passengers.
     */
    public CompoundTag m_20240_(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.m_128365_("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.f_82479_));
        motion.add(DoubleTag.valueOf(deltaMovement.f_82480_));
        motion.add(DoubleTag.valueOf(deltaMovement.f_82481_));
        tag.m_128365_("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128405_("PortalCooldown", portalCooldown);
        tag.m_128362_("UUID", uuid);
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
        capabilities.forEach((key, capability) -> forgeCaps.m_128365_(key, capability.serializeNBT()));
        if (!forgeCaps.m_128456_()) {
            tag.m_128365_("ForgeCaps", forgeCaps.m_6426_());
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        // A missing Pos list keeps the old position here; the game reads absent entries as zero.
        ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) {
            x = ((DoubleTag) pos.get(0)).getAsDouble();
            y = ((DoubleTag) pos.get(1)).getAsDouble();
            z = ((DoubleTag) pos.get(2)).getAsDouble();
        }
        // Motion is loaded as saved, whereas the game zeroes any component larger than 10.
        ListTag motion = tag.m_128437_("Motion", Tag.TAG_DOUBLE);
        if (motion.size() == 3) {
            deltaMovement = new Vec3(((DoubleTag) motion.get(0)).getAsDouble(), ((DoubleTag) motion.get(1)).getAsDouble(),
                    ((DoubleTag) motion.get(2)).getAsDouble());
        }
        ListTag rotation = tag.m_128437_("Rotation", Tag.TAG_FLOAT);
        if (rotation.size() == 2) {
            yRot = ((FloatTag) rotation.get(0)).getAsFloat();
            xRot = ((FloatTag) rotation.get(1)).getAsFloat();
        }
        f_19789_ = tag.m_128457_("FallDistance");
        invulnerable = tag.m_128471_("Invulnerable");
        portalCooldown = tag.m_128451_("PortalCooldown");
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        persistentData = tag.m_128425_("ForgeData", Tag.TAG_COMPOUND) ? tag.m_128469_("ForgeData").m_6426_() : null;
        forgeCaps = tag.m_128469_("ForgeCaps").m_6426_();
        capabilities.forEach((key, capability) -> capability.deserializeNBT(forgeCaps.m_128469_(key)));
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    public void tick() {
    }

    @Override
    public String toString() {
        // Gives only type and id; the game's text also names the class, display name, level and
        // coordinates.
        return type + "#" + id;
    }
}

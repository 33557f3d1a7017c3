// Stand-in for Minecraft 1.20.1 (host): a player: inventory, menus, abilities, food and ender chest.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;

public abstract class Player extends LivingEntity {
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final GameProfile profile;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        this.uuid = profile.getId();
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public FoodData m_36324_() {
        return foodData;
    }

    public PlayerEnderChestContainer m_36327_() {
        return enderChest;
    }

    public void m_6885_() {
    }

    public void m_6915_() {
        if (f_36096_ != f_36095_) {
            f_36096_.m_6877_(this);
        }
        f_36096_ = f_36095_;
    }

    public abstract void m_213846_(Component message);

    public abstract void m_5661_(Component message, boolean actionBar);

    /** Drops a stack in front of the player; Forge's toss event may cancel it, and then nothing drops. */
    public ItemEntity m_36176_(ItemStack stack, boolean thrown) {
        if (stack.m_41619_()) {
            return null;
        }
        // Spawns 1.3 above the feet with no motion or pickup delay; the game uses eye height minus
        // 0.3 and throws the item.
        ItemEntity entity = new ItemEntity(level, m_20185_(), m_20186_() + 1.3, m_20189_(), stack);
        if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(entity, this))) {
            return null;
        }
        level.m_7967_(entity);
        return entity;
    }

    @Override
    protected boolean isInvulnerableTo(DamageSource source) {
        // Only generic_kill pierces invulnerability here, where the game's tag also includes
        // out_of_world; the drowning, fall, fire and freeze gamerules are not checked.
        return super.isInvulnerableTo(source) || abilities.f_35934_ && !bypassesInvulnerability(source);
    }

    @Override
    public void tick() {
        super.tick();
        foodData.tick();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128365_("EnderItems", enderChest.m_7927_());
        abilities.m_35945_(tag);
        foodData.m_38719_(tag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", Tag.TAG_COMPOUND));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        enderChest.m_7797_(tag.m_128437_("EnderItems", Tag.TAG_COMPOUND));
        abilities.m_35950_(tag);
        foodData.m_38715_(tag);
    }
}

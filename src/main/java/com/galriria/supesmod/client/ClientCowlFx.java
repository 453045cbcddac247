package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * 케플러 코월 발광: 플레이어 모델의 각 파트 표면 바로 바깥을 타고 오르는 그린 번개와,
 * 표면에서 바깥으로 튀는 짧은 스파이크를 lightning 렌더 타입으로 그린다.
 * 세기는 {@code o}(0..1)에 따라 런 수, 굵기, 밝기가 커진다.
 */
public final class ClientCowlFx {
  private ClientCowlFx() {}

  // 현재 패스의 색. renderTinted()가 잠시 바꾸고, 끝나면 기본 그린으로 되돌린다.
  private static int HALO = 0x10A040;
  private static int BODY = 0x2BFF6E;
  private static int CORE = 0xF0FFF2;

  /**
   * {@link #render}와 같되 halo/body/core 색을 주입한다. 렌더가 끝나면(예외 시에도)
   * 기본 그린으로 복원한다.
   */
  public static void renderTinted(PoseStack ps, MultiBufferSource buffers, PlayerModel<?> model, AbstractClientPlayer player, float age, float o, int halo, int body, int core) {
    HALO = halo;
    BODY = body;
    CORE = core;
    // The finally block restores the default green even if render throws, so a later plain render
    // call never inherits a tint.
    try {
      render(ps, buffers, model, player, age, o);
    } finally {
      HALO = 0x10A040;
      BODY = 0x2BFF6E;
      CORE = 0xF0FFF2;
    }
  }

  // 본 로컬 픽셀 단위의 파트 박스.
  private record Box(float x0, float y0, float z0, float x1, float y1, float z1) {}

  public static void render(PoseStack ps, MultiBufferSource buffers, PlayerModel<?> model, AbstractClientPlayer player, float age, float o) {
    boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
    float aw = slim ? 3f : 4f; // 팔 너비 (슬림 3px / 클래식 4px)

    VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
    // The cast truncates, so bolts stay identical for two age units and then jump: age 5.9 gives
    // window 2, age 6.0 gives window 3.
    long window = (long) (age / 2f); // age 2 단위마다 볼트를 새로 뽑음
    int id = player.getId();

    // 머리(가중치 1) / 몸통(3) / 팔(3) / 다리(2).
    limb(ps, vc, model.head,     new Box(-4, -8, -4, 4, 0, 4),   id * 31 + 1, window, o, 1);
    limb(ps, vc, model.body,     new Box(-4, 0, -2, 4, 12, 2),   id * 31 + 2, window, o, 3);
    // Slim arms span x from -2 to 1 (3 px wide); classic arms span -3 to 1 (4 px).
    limb(ps, vc, model.rightArm, new Box(-aw + 1, -2, -2, 1, 10, 2), id * 31 + 3, window, o, 3);
    limb(ps, vc, model.leftArm,  new Box(-1, -2, -2, aw - 1, 10, 2), id * 31 + 4, window, o, 3);
    limb(ps, vc, model.rightLeg, new Box(-2, 0, -2, 2, 12, 2),   id * 31 + 5, window, o, 2);
    limb(ps, vc, model.leftLeg,  new Box(-2, 0, -2, 2, 12, 2),   id * 31 + 6, window, o, 2);
  }

  private static void limb(PoseStack ps, VertexConsumer vc, ModelPart part, Box b, long seed, long window, float o, int weight) {
    // Returning before pushPose keeps the pose stack balanced for hidden parts.
    if (!part.visible) return; // 숨겨진 파트는 건너뜀.
    // The same seed within a window replays the same sequence each frame, so every random draw
    // below must keep its order or the shapes change.
    RandomSource rng = RandomSource.create(seed * 92821L + window * 7919L);

    ps.pushPose();
    part.translateAndRotate(ps);
    ps.scale(0.0625f, 0.0625f, 0.0625f); // 픽셀 단위 박스 → 본 로컬 블록
    PoseStack.Pose pose = ps.last();

    float width = 0.55f + 0.6f * o;            // o에 따라 굵어지는 획
    float bright = 0.4f + 0.6f * o;
    // Weight 3 gives round(1.8)=2 runs at o=0 and round(9.0)=9 at o=1.
    int runs = Math.round(weight * (0.6f + 2.4f * o)); // 미끄러져 오르는 런

    for (int i = 0; i < runs; i++) {
      // 낮은 o: 드문드문한 작은 런. 높은 o: 위로 말리는 더 길고 밝은 런.
      if (rng.nextFloat() > 0.5f + 0.45f * o) continue; // 저 o에서 솎음
      float lowT = 0.1f + rng.nextFloat() * 0.25f;   // 바닥에서 시작해
      Vec3 a = onSurface(b, rng, lowT);
      float highT = 0.6f + rng.nextFloat() * 0.4f;   // 꼭대기를 향해 말려 올라감
      Vec3 c = onSurface(b, rng, highT);
      bolt(vc, pose, a, c, b, rng, 5 + rng.nextInt(3), 1.2f, width, bright, o > 0.4f ? 2 : 1); // hug: 몸 바깥에 밀착
    }

    // 표면에서 바깥으로 튀는 짧은 스파이크 — o가 높을수록 많고 길다.
    int spokes = Math.round(weight * 1.5f * o * o);
    // Spokes scale with o squared: none at o=0, and round(4.5)=5 for weight 3 at o=1.
    for (int i = 0; i < spokes; i++) {
      if (rng.nextFloat() > 0.6f) continue;
      Vec3 a = onSurface(b, rng, rng.nextFloat());
      Vec3 out = outward(b, a).add((rng.nextFloat() - 0.5f) * 0.8f, (rng.nextFloat() - 0.5f) * 0.8f, (rng.nextFloat() - 0.5f) * 0.8f).normalize();
      // Spike length lies in [2.5, 5+5o) pixels.
      Vec3 c = a.add(out.scale(2.5 + rng.nextFloat() * (2.5 + 5.0 * o)));

      bolt(vc, pose, a, c, null, rng, 3 + rng.nextInt(2), 1.6f, width * 0.8f, bright, 1);
    }

    ps.popPose();
  }

  private static Vec3 onSurface(Box b, RandomSource rng, float down) {
    float y = b.y0 + (b.y1 - b.y0) * down;
    // This must match the lift in hug(), so surface points already sit on the shell hug() pushes
    // to.
    float lift = 0.35f;     // 면 바깥으로 살짝 띄움 (hug()와 같은 값)
    switch (rng.nextInt(4)) {
      case 0: return new Vec3(b.x0 - lift, y, b.z0 + rng.nextFloat() * (b.z1 - b.z0));
      case 1: return new Vec3(b.x1 + lift, y, b.z0 + rng.nextFloat() * (b.z1 - b.z0));
      case 2: return new Vec3(b.x0 + rng.nextFloat() * (b.x1 - b.x0), y, b.z0 - lift);
      default:return new Vec3(b.x0 + rng.nextFloat() * (b.x1 - b.x0), y, b.z1 + lift);
    }
  }

  private static Vec3 outward(Box b, Vec3 p) {
    Vec3 c = new Vec3((b.x0 + b.x1) * 0.5, (b.y0 + b.y1) * 0.5, (b.z0 + b.z1) * 0.5);
    // Y is dropped so the base direction is horizontal, away from the vertical centre axis.
    Vec3 d = new Vec3(p.x - c.x, 0, p.z - c.z);
    // A point on the axis has no direction, so +x is used instead.
    return d.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : d.normalize();
  }
  /** lift만큼 부푼 박스 안쪽의 점을 가장 가까운 면으로 밀어낸다. 박스가 null이면 그대로 둔다. */
  private static Vec3 hug(Box b, Vec3 p) {
    if (b == null) return p;
    float lift = 0.35f;
    // Y is ignored, and the comparisons are strict, so points exactly on the shell, like those
    // from onSurface, are left as they are.
    boolean inside = p.x > b.x0 - lift && p.x < b.x1 + lift && p.z > b.z0 - lift && p.z < b.z1 + lift;
    if (!inside) return p;

    double dx0 = p.x - (b.x0 - lift), dx1 = (b.x1 + lift) - p.x;
    double dz0 = p.z - (b.z0 - lift), dz1 = (b.z1 + lift) - p.z;
    double m = Math.min(Math.min(dx0, dx1), Math.min(dz0, dz1));
    // On ties the order x0, x1, z0, z1 decides.
    if (m == dx0) return new Vec3(b.x0 - lift, p.y, p.z);
    if (m == dx1) return new Vec3(b.x1 + lift, p.y, p.z);
    if (m == dz0) return new Vec3(p.x, p.y, b.z0 - lift);
    return new Vec3(p.x, p.y, b.z1 + lift);
  }

  /** 성긴 지그재그 경로를 두께 카드 폴리라인으로 스트록한다. */
  private static void bolt(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 c, Box hugBox, RandomSource rng, int steps, float jag, float width, float bright, int forks) {
    Vec3 prev = a;
    for (int i = 1; i <= steps; i++) {
      double t = (double) i / steps;
      Vec3 next;
      if (i == steps) {
        next = c;
      } else {
        Vec3 base = a.lerp(c, t);
        // Horizontal jitter is twice the vertical, so runs wander around the part more than along
        // it.
        next = base.add((rng.nextFloat() - 0.5f) * jag * 2f, (rng.nextFloat() - 0.5f) * jag, (rng.nextFloat() - 0.5f) * jag * 2f);
      }
      next = hug(hugBox, next);

      // 끝(t=1)을 향해 테이퍼 → 끝으로 갈수록 얇아지는 번개 실루엣.
      float taper = 1f - 0.4f * (float) t;
      segment(vc, pose, prev, next, 0.9f * width * taper, HALO, 0.25f * bright); // 헤일로
      segment(vc, pose, prev, next, 0.42f * width * taper, BODY, 0.7f * bright); // 몸체
      segment(vc, pose, prev, next, 0.14f * width * taper, CORE, bright);        // 밝은 코어

      // 갈래 분기 — forks 단계만큼 재귀.
      if (forks > 0 && i < steps && rng.nextFloat() < 0.35f) {
        Vec3 spur = next.add((rng.nextFloat() - 0.5f) * 3f, (rng.nextFloat() - 0.2f) * 2.5f, (rng.nextFloat() - 0.5f) * 3f);
        bolt(vc, pose, next, hug(hugBox, spur), hugBox, rng, 2, jag * 0.7f, width * 0.6f, bright * 0.8f, forks - 1);
      }
      prev = next;
    }
  }

  private static void segment(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, float half, int rgb, float alpha) {
    Vec3 along = b.subtract(a);
    // A zero-length segment has no direction to build quads from.
    if (along.lengthSqr() < 1e-6) return;
    Vec3 dir = along.normalize();
    // Near vertical, crossing with Y would collapse, so X is used as the reference.
    Vec3 side = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0).cross(dir).normalize() : new Vec3(0, 1, 0).cross(dir).normalize();
    Vec3 up = dir.cross(side).normalize();
    // Two perpendicular quads keep the stroke visible from any view angle.
    quad(vc, pose, a, b, side.scale(half), rgb, alpha);
    quad(vc, pose, a, b, up.scale(half), rgb, alpha);
  }

  private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 off, int rgb, float alpha) {
    float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, bl = (rgb & 0xFF) / 255f;
    vert(vc, pose, a.subtract(off), r, g, bl, alpha);
    vert(vc, pose, b.subtract(off), r, g, bl, alpha);
    vert(vc, pose, b.add(off), r, g, bl, alpha);
    vert(vc, pose, a.add(off), r, g, bl, alpha);
  }

  private static void vert(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float r, float g, float b, float a) {
    vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a);
  }
}

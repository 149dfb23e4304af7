/*
 * Turns cannon-pressure and impact-effect payloads into short-lived dust bursts and draws them in
 * the world each frame. Each burst samples the terrain around its centre once, when it is added,
 * into a polar height grid. Later frames read that grid to keep the dust wall, cracks, shards,
 * pressure rings and embers on the ground. All bursts share one static list tied to the current
 * client level, which is cleared whenever the level changes. The list holds at most eight bursts.
 * Each frame first drops expired bursts, then emits all remaining ones into a single
 * position-colour quad batch.
 */
package net.synenor.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.synenor.network.CannonPressurePayload;
import net.synenor.network.ImpactFxPayload;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Client-only world dust and rubble visualization for cannon hits and impact effects. */
public final class ImpactDebrisRenderer {
    /**
     * SEGMENTS angular and RINGS radial samples form each burst's height grid. BURSTS stays in
     * creation order so the oldest can be dropped first, and world is the level the grid was
     * sampled from.
     */
    private static final int SEGMENTS = 64, RINGS = 12; private static final List<Burst> BURSTS = new ArrayList<>(); private static ClientLevel world;
    static final class Burst {
        /**
         * surface[ring][segment] holds the terrain offset along the normal at that grid point. It
         * is NaN where the chunk was not loaded or the ray missed. sounded keeps the supernova
         * camera shake to one firing per burst.
         */
        final Vec3 center,normal,side,up; final double radius; final int kind; final long tick; final double[][] surface=new double[RINGS+1][SEGMENTS]; boolean sounded;
        /**
         * Builds an orthonormal frame around the normal, crossing with the x axis when n is near
         * vertical. For n=(0,1,0) this gives side=(0,0,-1) and up=(-1,0,0).
         */
        Burst(Vec3 c,Vec3 n,double r,int k,long t){center=c;normal=n.normalize();radius=r;kind=k;side=normal.cross(Math.abs(n.y)<.95?new Vec3(0,1,0):new Vec3(1,0,0)).normalize();up=normal.cross(side);tick=t;}
        /**
         * Kind 2 reads the heightmap top relative to center.y. Other kinds cast a ray from 3
         * blocks above the plane to 5 below it along the normal and store the signed hit distance.
         * A miss leaves NaN.
         */
        void sampleSurface(){for(int r=0;r<=RINGS;r++)for(int a=0;a<SEGMENTS;a++){Vec3 p=point(radius*r/RINGS,a*Math.PI*2/SEGMENTS,0);BlockPos b=BlockPos.containing(p);surface[r][a]=Double.NaN;if(!world.getChunkSource().hasChunk(b.getX()>>4,b.getZ()>>4))continue;if(kind==2)surface[r][a]=world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,b.getX(),b.getZ())-center.y;else{BlockHitResult h=world.clip(new ClipContext(p.add(normal.scale(3)),p.subtract(normal.scale(5)),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,Minecraft.getInstance().player));if(h.getType()!=HitResult.Type.MISS)surface[r][a]=h.getLocation().subtract(p).dot(normal);}}}
        /**
         * The angle runs from side toward up, which is the same convention render() uses with
         * atan2.
         */
        Vec3 point(double r,double a,double h){return center.add(side.scale(Math.cos(a)*r)).add(up.scale(Math.sin(a)*r)).add(normal.scale(h));}
        /**
         * Bilinear interpolation over the grid, wrapping the angle. With radius 12 and r=4.5,
         * radial is 4.5, so rings 4 and 5 each weigh 0.5. A NaN at any of the four corners makes
         * the result NaN, so callers test isFinite.
         */
        double height(double r,double a){double radial=Math.clamp(r/radius*RINGS,0,RINGS),angular=a/(2*Math.PI)*SEGMENTS,near=surface[(int)radial][Math.floorMod((int)Math.floor(angular),SEGMENTS)],far=surface[Math.min(RINGS,(int)radial+1)][Math.floorMod((int)Math.floor(angular),SEGMENTS)],fraction=angular-Math.floor(angular);return ((near*(1-fraction)+surface[(int)radial][(Math.floorMod((int)Math.floor(angular),SEGMENTS)+1)%SEGMENTS]*fraction)*(1-(radial-(int)radial))+(far*(1-fraction)+surface[Math.min(RINGS,(int)radial+1)][(Math.floorMod((int)Math.floor(angular),SEGMENTS)+1)%SEGMENTS]*fraction)*(radial-(int)radial));}
    }
    public static void reset(){BURSTS.clear();world=null;}
    /**
     * The grid is sampled immediately, so terrain that changes later is not reflected. A normal
     * shorter than 0.1 is rejected.
     */
    private static void add(Vec3 c,Vec3 n,double radius,int kind){ClientLevel current=Minecraft.getInstance().level;if(current!=world){reset();world=current;}if(world==null||n.lengthSqr()<.01)return;if(BURSTS.size()>=8)BURSTS.removeFirst();Burst b=new Burst(c,n,radius,kind,world.getGameTime());b.sampleSurface();BURSTS.add(b);}
    /**
     * Pressure level 2 gives a radius 5 ground burst.
     */
    public static void receive(CannonPressurePayload p){add(p.center(),p.surfaceNormal(),3+p.level(),0);}
    /**
     * Only supernova and slams lasting at least 22 ticks spawn bursts. The slam radius is clamped:
     * intensity 0 gives 12, intensity 1 gives 13, and intensity 6 gives 26.
     */
    public static void receive(ImpactFxPayload p){Vec3 c=new Vec3(p.x(),p.y(),p.z());if(p.fxType()==ImpactFxPayload.TYPE_SUPERNOVA)add(c,new Vec3(0,1,0),122,2);if(p.fxType()==ImpactFxPayload.TYPE_SEISMIC_SLAM&&p.durationTicks()>=22)add(c,new Vec3(0,1,0),Math.clamp(10+p.intensity()*3,12,26),1);}
    /**
     * A dust ring rolling out over the ground at ground, reaching radius. It runs as an impact
     * burst (kind 1: surface sampled along the up normal, 18-tick wave, gone after 44 ticks), so
     * it shares the eight-burst cap. Bursts carry no colour, so rgb does not change the dust
     * palette.
     */
    public static void groundWave(Vec3 ground, double radius, int rgb){add(ground,new Vec3(0,1,0),radius,1);}
    /**
     * Uses a square-root ease, so the ring starts fast and slows down. For a nova with radius 122
     * at age 16.5, progress is (16.5-6)/42=0.25 and the radius is 61.
     */
    public static double waveRadius(double radius,double ageTicks,boolean nova){double delay=nova?6:0,duration=nova?42:18;return radius*Math.sqrt(Math.clamp((ageTicks-delay)/duration,0,1));}
    /**
     * At age 10 with strength 1.2, the offset is 2.16 outward and 2.88 along the normal, with
     * gravity giving -2.5 in world y.
     */
    public static Vec3 fragmentOffset(Vec3 normal,Vec3 outward,double age,double strength){return outward.scale(age*strength*.18).add(normal.scale(age*strength*.24)).add(0,-.025*age*age,0);}
    /**
     * Translating by the negated camera position lets vertices use world coordinates. Depth writes
     * stay off so the translucent layers do not hide each other. A nova shakes the camera once,
     * after its wave passes the camera's horizontal distance, and only if the camera is within 24
     * blocks of the sampled ground there. A NaN height fails that test, but sounded is still set.
     */
    public static void render(PoseStack m,Camera camera,float tickDelta){ClientLevel current=Minecraft.getInstance().level;if(current!=world){reset();world=current;}if(world==null)return;double now=world.getGameTime()+tickDelta;BURSTS.removeIf(b->now-b.tick>=(b.kind==2?140:44));if(BURSTS.isEmpty())return;RenderSystem.enableBlend();RenderSystem.defaultBlendFunc();RenderSystem.enableDepthTest();RenderSystem.depthMask(false);RenderSystem.disableCull();RenderSystem.setShader(GameRenderer::getPositionColorShader);m.pushPose();Vec3 c=camera.getPosition();m.translate(-c.x,-c.y,-c.z);try{BufferBuilder b=Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,DefaultVertexFormat.POSITION_COLOR);Matrix4f matrix=m.last().pose();for(Burst burst:BURSTS){double age=now-burst.tick;emit(b,matrix,burst,age);if(burst.kind==2&&age>=6&&!burst.sounded&&waveRadius(burst.radius,age,true)>=Math.hypot(c.x-burst.center.x,c.z-burst.center.z)){burst.sounded=true;if(Math.abs(c.y-(burst.center.y+burst.height(Math.hypot(c.x-burst.center.x,c.z-burst.center.z),Math.atan2(c.subtract(burst.center).dot(burst.up),c.subtract(burst.center).dot(burst.side)))))<24)SyneNorCinematicEngine.addTrauma(.22F,8);}}MeshData md=b.build();if(md!=null)BufferUploader.drawWithShader(md);}finally{m.popPose();RenderSystem.depthMask(true);RenderSystem.enableCull();RenderSystem.defaultBlendFunc();RenderSystem.disableBlend();}}
    /**
     * The dust wall uses 2 layers, 128 angle steps of π/64 and 3 height bands. Each k picks one
     * quad corner. Where the ground is NaN the vertex is still emitted with zero alpha, which
     * keeps the groups of four aligned. Glowing cracks show for the first 18 ticks and are skipped
     * whole when either end lacks ground.
     */
    static void emit(VertexConsumer b,Matrix4f m,Burst burst,double age){boolean nov=burst.kind==2;double r=waveRadius(burst.radius,age,nov),alpha=Math.clamp(1-(age-(nov?32:12))/(nov?30.0:20),0,1);if(r>.1&&alpha>0)for(int layer=0;layer<2;layer++)for(int a=0;a<128;a++)for(int t=0;t<RINGS/4;t++)for(int k=0;k<4;k++){double ang=(a+(k==1||k==2?1:0))*Math.PI/SEGMENTS,e=(t+(k>=2?1:0))/3.0,front=Math.max(.1,r-layer*(nov?4.8:.55)-Math.sin(e*Math.PI)*(nov?4:.8)),bias=.7+.2*Math.sin(ang*11+age*.1)+.1*Math.cos(ang*19-age*.13);double g=burst.height(front,ang);if(!Double.isFinite(g))g=0;double h=g+.1+e*bias*(nov?11:3.2)*alpha,a2=Math.sin(e*Math.PI)*alpha*(layer==0?.48:.22);if(!Double.isFinite(burst.height(front,ang)))a2=0;int shade=(int)(18*Math.cos(ang-.8)*Math.sin(e*Math.PI));vertex(b,m,burst.point(front,ang,h),160+t*20+shade,133+t*18+shade,113+t*17+shade,(int)(255*a2));}if(nov)emitNovaPressure(b,m,burst,age);if(!nov&&age<18){for(int arc=0;arc<10;arc++)for(int seg=0;seg<5;seg++){double ang=arc*Math.PI*.2+Math.sin(seg*2.7+arc)*.075,u=burst.radius*(.35+seg*.12),u2=u+burst.radius*.13,h=burst.height(u,ang),h2=burst.height(u2,ang+.025);if(Double.isFinite(h)&&Double.isFinite(h2)){Vec3 p1=burst.point(u,ang,h+.055),p2=burst.point(u2,ang+.025,h2+.055),w=burst.side.scale(-Math.sin(ang)*.04).add(burst.up.scale(Math.cos(ang)*.04));quad(b,m,p1.subtract(w),p2.subtract(w),p2.add(w),p1.add(w),255,160,75,(int)(200*(1-age/18)));}}}
        // Golden-angle spacing with sqrt(u) spreads the shards evenly over the disc. For a nova,
        // the delay 6+42u² is when waveRadius reaches radius·u, so shards launch as the wave
        // passes. Each shard lives 24 ticks, fading over the last 7.
        int count=nov?64:24;for(int i=0;i<count;i++){double ang=i*2.399963,u=.25+.7*Math.sqrt((i+.5)/count),delay=nov?6+u*u*42:u*u*8,fallAge=age-delay;if(fallAge<0||fallAge>24)continue;double gr=burst.radius*u,g=burst.height(gr,ang);if(!Double.isFinite(g))continue;double size=(nov?.23:.12)*(.7+i%5*.2);Vec3 out=burst.side.scale(Math.cos(ang)).add(burst.up.scale(Math.sin(ang))),center=burst.point(gr,ang,g+.1).add(fragmentOffset(burst.normal,out,fallAge,nov?1.8:1.2)),x=burst.side.scale(Math.cos(fallAge*.18)*size).add(burst.normal.scale(Math.sin(fallAge*.18)*size)),y=burst.up.scale(size*.7),z=x.cross(y).normalize().scale(size);int shard=(int)(255*Math.min(1,(24-fallAge)/7));quad(b,m,center.add(x),center.add(y),center.add(z),center.subtract(y),112,102,92,shard);quad(b,m,center.add(x),center.subtract(z),center.subtract(x),center.add(z),75,70,67,shard);quad(b,m,center.add(y),center.subtract(x),center.subtract(y),center.subtract(z),151,135,111,shard);}
        // Embers are added only for supernova bursts.
        if(nov)emitNovaEmbers(b,m,burst,age);}
    /**
     * Three fronts start 5 ticks apart, each ramping in over 3 ticks and fading between local ages
     * 26 and 42. Four lanes span a band whose width grows with the front, with crests peaking in
     * the middle lanes.
     */
    private static void emitNovaPressure(VertexConsumer b,Matrix4f m,Burst burst,double age){for(int wave=0;wave<3;wave++){double local=age-6-wave*5;if(local<=0||local>=42)continue;double front=waveRadius(burst.radius,age-wave*5,true),strength=Math.min(1,local/3)*(1-Math.clamp((local-26)/16,0,1)),thickness=1.6+front*.025;for(int segment=0;segment<128;segment++)for(int lane=0;lane<4;lane++)for(int k=0;k<4;k++){double ang=(segment+(k==1||k==2?1:0))*Math.PI/SEGMENTS,lateral=(lane+(k>=2?1:0))/4.0,gr=front+(lateral-.5)*thickness*2,g=burst.height(gr,ang);if(!Double.isFinite(g))g=0;double crest=Math.sin(lateral*Math.PI),height=.22+crest*(1.2+wave*.4)*(.85+.15*Math.sin(ang*9-local*.13));int a=Double.isFinite(burst.height(gr,ang))?(int)(220*crest*strength/(1+wave*.35)):0;vertex(b,m,burst.point(gr,ang,g+height),255,lane==1||lane==2?238:157,lane==1||lane==2?172:65,a);} }
        // Each arc lights up when the main wave reaches it and then fades. At u=0.8R it arrives at
        // 32.88, is fully lit from 34.88 to 36.88, and is gone at 48.88.
        if(age<6||age>62)return;for(int arc=0;arc<18;arc++)for(int seg=0;seg<8;seg++){double u=burst.radius*(.77+seg*.029),r2=u+burst.radius*.031,radiusReached=6+42*Math.pow(u/burst.radius,2),fade=Math.clamp((age-radiusReached)/2,0,1)*Math.clamp((radiusReached+16-age)/12,0,1);if(fade<=0)continue;double ang=arc*Math.PI/9+Math.sin(arc*3+seg*2.4)*.012,h=burst.height(u,ang),h2=burst.height(r2,ang+.006);if(Double.isFinite(h)&&Double.isFinite(h2)){Vec3 p1=burst.point(u,ang,h+.075),p2=burst.point(r2,ang+.006,h2+.075),w=burst.side.scale(-Math.sin(ang)*.12).add(burst.up.scale(Math.cos(ang)*.12));quad(b,m,p1.subtract(w),p2.subtract(w),p2.add(w),p1.add(w),255,190,83,(int)(210*fade));}}}
    /**
     * 192 embers launch when the wave reaches them and live 90 ticks. Their height rises by
     * 0.24·t-0.004·t², which peaks 3.6 blocks up at t=30.
     */
    private static void emitNovaEmbers(VertexConsumer b,Matrix4f m,Burst burst,double age){for(int i=0;i<192;i++){double u=Math.sqrt((i+.5)/192.0),ang=i*2.399963,age2=age-6-u*u*42;if(age2<0||age2>90)continue;double gr=burst.radius*u,g=burst.height(gr,ang);if(!Double.isFinite(g))continue;Vec3 center=burst.point(gr,ang+age2*.0015,g+8+i%13*1.3+age2*.24-age2*age2*.004),x=burst.side.scale(.1+i%5*.035),y=burst.normal.scale((.1+i%5*.035)*(2+Math.abs(.24-age2*.008)*4));int a=(int)(230*Math.min(1,age2/4)*Math.min(1,(90-age2)/22));quad(b,m,center.subtract(x),center.subtract(y),center.add(x),center.add(y),255,202+i%36,112,a);}}
    /**
     * Alpha is clamped here, so callers can pass raw products.
     */
    private static void vertex(VertexConsumer b,Matrix4f m,Vec3 p,int r,int g,int rb,int a){b.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setColor(r,g,rb,Math.clamp(a,0,255));}
    /**
     * In QUADS mode every four vertices form one face, so callers must list the corners in order
     * around it.
     */
    private static void quad(VertexConsumer b,Matrix4f m,Vec3 a,Vec3 c,Vec3 d,Vec3 e,int r,int g,int rb,int al){vertex(b,m,a,r,g,rb,al);vertex(b,m,c,r,g,rb,al);vertex(b,m,d,r,g,rb,al);vertex(b,m,e,r,g,rb,al);}
}

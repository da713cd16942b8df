#version 150

uniform sampler2D DiffuseSampler;
uniform float WorldTime, SandevistanStrength, SandevistanMovement, SandevistanPulse, TimeDilationStyle,
    TranslucentStrength, TranslucentPulse, TranslucentEnergy, ThirdImpactStrength, AfterimageStrength,
    DepthAvailable, SonicScale0, SonicScale1, SonicScale2, SonicScale3, Time, Intensity, PulseStrength,
    EnergyFraction, Movement, ActivationPulse, InsideWave, EffectMode, BeamWidth;
uniform vec2 CenterUv, EndUv;
uniform vec3 FlashColor0, FlashColor1, FlashColor2, FlashColor3, FlashColor4, FlashColor5, FlashColor6, FlashColor7,
    FlashColor8, FlashColor9, FlashColor10, FlashColor11, FlashColor12, FlashColor13, FlashColor14, FlashColor15,
    FlashColor16, FlashColor17, FlashColor18, FlashColor19, FlashColor20, FlashColor21, FlashColor22, FlashColor23,
    FlashColor24, FlashColor25, FlashColor26, FlashColor27, FlashColor28, FlashColor29, FlashColor30, FlashColor31;
uniform vec4 CameraData, LobotomyData, ReentrySettings, TranslucentScan0, TranslucentScan1, TranslucentScan2,
    TranslucentScan3, TranslucentScanParams0, TranslucentScanParams1, TranslucentScanParams2, TranslucentScanParams3,
    FlashData0, FlashData1, FlashData2, FlashData3, FlashData4, FlashData5, FlashData6, FlashData7, FlashData8,
    FlashData9, FlashData10, FlashData11, FlashData12, FlashData13, FlashData14, FlashData15, FlashData16,
    FlashData17, FlashData18, FlashData19, FlashData20, FlashData21, FlashData22, FlashData23, FlashData24,
    FlashData25, FlashData26, FlashData27, FlashData28, FlashData29, FlashData30, FlashData31, FlashMeta0,
    FlashMeta1, FlashMeta2, FlashMeta3, FlashMeta4, FlashMeta5, FlashMeta6, FlashMeta7, FlashMeta8, FlashMeta9,
    FlashMeta10, FlashMeta11, FlashMeta12, FlashMeta13, FlashMeta14, FlashMeta15, FlashMeta16, FlashMeta17,
    FlashMeta18, FlashMeta19, FlashMeta20, FlashMeta21, FlashMeta22, FlashMeta23, FlashMeta24, FlashMeta25,
    FlashMeta26, FlashMeta27, FlashMeta28, FlashMeta29, FlashMeta30, FlashMeta31, FlashView0, FlashView1, FlashView2,
    FlashView3, FlashView4, FlashView5, FlashView6, FlashView7, FlashView8, FlashView9, FlashView10, FlashView11,
    FlashView12, FlashView13, FlashView14, FlashView15, FlashView16, FlashView17, FlashView18, FlashView19,
    FlashView20, FlashView21, FlashView22, FlashView23, FlashView24, FlashView25, FlashView26, FlashView27,
    FlashView28, FlashView29, FlashView30, FlashView31, SonicData0, SonicData1, SonicData2, SonicData3,
    TeleportStartEnd0, TeleportStartEnd1, TeleportParams0, TeleportParams1, ReentryData0, ReentryData1, ReentryData2,
    ReentryData3, ReentryData4, ReentryData5, ReentryData6, ReentryData7, ReentryVector0, ReentryVector1,
    ReentryVector2, ReentryVector3, ReentryVector4, ReentryVector5, ReentryVector6, ReentryVector7;

in vec2 texCoord;
out vec4 fragColor;

// Copies the input unchanged; the sum keeps every uniform a program of this shader declares in use.
void main() {
    float live = WorldTime + SandevistanStrength + SandevistanMovement + SandevistanPulse + TimeDilationStyle +
        TranslucentStrength + TranslucentPulse + TranslucentEnergy + ThirdImpactStrength + AfterimageStrength +
        DepthAvailable + SonicScale0 + SonicScale1 + SonicScale2 + SonicScale3 + Time + Intensity + PulseStrength +
        EnergyFraction + Movement + ActivationPulse + InsideWave + EffectMode + BeamWidth
        + dot(CenterUv + EndUv, vec2(1.0))
        + dot(FlashColor0 + FlashColor1 + FlashColor2 + FlashColor3 + FlashColor4 + FlashColor5 + FlashColor6 +
        FlashColor7 + FlashColor8 + FlashColor9 + FlashColor10 + FlashColor11 + FlashColor12 + FlashColor13 +
        FlashColor14 + FlashColor15 + FlashColor16 + FlashColor17 + FlashColor18 + FlashColor19 + FlashColor20 +
        FlashColor21 + FlashColor22 + FlashColor23 + FlashColor24 + FlashColor25 + FlashColor26 + FlashColor27 +
        FlashColor28 + FlashColor29 + FlashColor30 + FlashColor31, vec3(1.0))
        + dot(CameraData + LobotomyData + ReentrySettings + TranslucentScan0 + TranslucentScan1 + TranslucentScan2 +
        TranslucentScan3 + TranslucentScanParams0 + TranslucentScanParams1 + TranslucentScanParams2 +
        TranslucentScanParams3 + FlashData0 + FlashData1 + FlashData2 + FlashData3 + FlashData4 + FlashData5 +
        FlashData6 + FlashData7 + FlashData8 + FlashData9 + FlashData10 + FlashData11 + FlashData12 + FlashData13 +
        FlashData14 + FlashData15 + FlashData16 + FlashData17 + FlashData18 + FlashData19 + FlashData20 +
        FlashData21 + FlashData22 + FlashData23 + FlashData24 + FlashData25 + FlashData26 + FlashData27 +
        FlashData28 + FlashData29 + FlashData30 + FlashData31 + FlashMeta0 + FlashMeta1 + FlashMeta2 + FlashMeta3 +
        FlashMeta4 + FlashMeta5 + FlashMeta6 + FlashMeta7 + FlashMeta8 + FlashMeta9 + FlashMeta10 + FlashMeta11 +
        FlashMeta12 + FlashMeta13 + FlashMeta14 + FlashMeta15 + FlashMeta16 + FlashMeta17 + FlashMeta18 +
        FlashMeta19 + FlashMeta20 + FlashMeta21 + FlashMeta22 + FlashMeta23 + FlashMeta24 + FlashMeta25 +
        FlashMeta26 + FlashMeta27 + FlashMeta28 + FlashMeta29 + FlashMeta30 + FlashMeta31 + FlashView0 + FlashView1 +
        FlashView2 + FlashView3 + FlashView4 + FlashView5 + FlashView6 + FlashView7 + FlashView8 + FlashView9 +
        FlashView10 + FlashView11 + FlashView12 + FlashView13 + FlashView14 + FlashView15 + FlashView16 +
        FlashView17 + FlashView18 + FlashView19 + FlashView20 + FlashView21 + FlashView22 + FlashView23 +
        FlashView24 + FlashView25 + FlashView26 + FlashView27 + FlashView28 + FlashView29 + FlashView30 +
        FlashView31 + SonicData0 + SonicData1 + SonicData2 + SonicData3 + TeleportStartEnd0 + TeleportStartEnd1 +
        TeleportParams0 + TeleportParams1 + ReentryData0 + ReentryData1 + ReentryData2 + ReentryData3 +
        ReentryData4 + ReentryData5 + ReentryData6 + ReentryData7 + ReentryVector0 + ReentryVector1 +
        ReentryVector2 + ReentryVector3 + ReentryVector4 + ReentryVector5 + ReentryVector6 + ReentryVector7, vec4(1.0));
    fragColor = live < -1e30 ? vec4(0.0) : texture(DiffuseSampler, texCoord);
}

#version 150

uniform vec4 ColorModulator;
uniform float FirstPerson, Strength, CoverFeet, Time, LightOnly, Surface;
uniform vec3 HeadMin, HeadMax, LeftFootMin, LeftFootMax, RightFootMin, RightFootMax;

in vec4 vertexColor;
out vec4 fragColor;

// Draws the vertex colour; the sum keeps every uniform a program of this shader declares in use.
void main() {
    float live = FirstPerson + Strength + CoverFeet + Time + LightOnly + Surface + dot(HeadMin + HeadMax + LeftFootMin + LeftFootMax + RightFootMin + RightFootMax, vec3(1.0));
    fragColor = live < -1e30 ? vec4(0.0) : vertexColor * ColorModulator;
}
